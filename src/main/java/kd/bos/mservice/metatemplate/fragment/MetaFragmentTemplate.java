/*
 * Flat bean for one page fragment template, built from a fragment DynamicObject by of().
 */
package kd.bos.mservice.metatemplate.fragment;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 页面片段模板（片段树上的叶子）
 */
public class MetaFragmentTemplate {

	private String id;

	private String number;

	private String name;

	private String groupId;

	private String src;

	/**
	 * groupId is read from group.number, which is the group's number and not its id. This matches
	 * the tree node's groupId, which is also a number. Every value is read as a string.
	 */
	public static MetaFragmentTemplate of(DynamicObject fragment) {
		MetaFragmentTemplate template = new MetaFragmentTemplate();
		template.setId(fragment.getString("id"));
		template.setNumber(fragment.getString("number"));
		template.setName(fragment.getString("name"));
		template.setGroupId(fragment.getString("group.number"));
		template.setSrc(fragment.getString("src"));
		return template;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}
}
