/*
 * One titled group of scheme templates, with a multi-column flag and its items.
 */
package kd.bos.mservice.metatemplate.scheme;

import java.util.List;

/**
 * 方案模板分组：分组名、是否多列及分组下的模板项
 */
public class MetaSchemeTemplateChildren {

	private String title;

	/**
	 * A Boolean, so null means unset, which is distinct from false.
	 */
	private Boolean mulColums;

	private List<MetaSchemeTemplate> items;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Boolean getMulColums() {
		return mulColums;
	}

	public void setMulColums(Boolean mulColums) {
		this.mulColums = mulColums;
	}

	public List<MetaSchemeTemplate> getItems() {
		return items;
	}

	public void setItems(List<MetaSchemeTemplate> items) {
		this.items = items;
	}
}
