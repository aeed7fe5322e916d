/*
 * Top of a three-level structure: a control name, its template groups, and within each group the
 * MetaSchemeTemplate items.
 */
package kd.bos.mservice.metatemplate.scheme;

import java.util.List;

/**
 * 控件类型的方案模板：控件名及其模板分组
 */
public class MetaSchemeTemplateParent {

	private String controlName;

	private List<MetaSchemeTemplateChildren> children;

	public String getControlName() {
		return controlName;
	}

	public void setControlName(String controlName) {
		this.controlName = controlName;
	}

	public List<MetaSchemeTemplateChildren> getChildren() {
		return children;
	}

	public void setChildren(List<MetaSchemeTemplateChildren> children) {
		this.children = children;
	}
}
