/*
 * Node of a fragment group tree, built from a group DynamicObject. It holds both sub-group nodes
 * and the fragment templates filed under that group. Both lists are created lazily: getChildren
 * and getTempFragments return null for a node that nothing was added to, while the createOrGet
 * methods always return a usable list. Attaching children and fragments is left to whoever
 * assembles the tree.
 */
package kd.bos.mservice.metatemplate.fragment;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 片段分组树节点：分组标识为分组编码，子分组和分组下的片段
 */
public class MetaFragmentTemplateGroupTreeNode {

	private String id;

	private String groupId;

	private String name;

	private String longNumber;

	/**
	 * level and leaf are taken from the record as they are; nothing here derives them from the
	 * attached children.
	 */
	private int level;

	private boolean leaf;

	private String type;

	private List<MetaFragmentTemplateGroupTreeNode> children;

	private List<MetaFragmentTemplate> tempFragments;

	/**
	 * Copies id, name, long number, level, leaf flag and type straight from the record. No
	 * children or fragments are attached at this point.
	 */
	public static MetaFragmentTemplateGroupTreeNode of(DynamicObject category) {
		MetaFragmentTemplateGroupTreeNode node = new MetaFragmentTemplateGroupTreeNode();
		node.setId(category.getString("id"));
		// 服务按分组编码查找节点（片段的 group.number、分组的 parent.number）
		node.setGroupId(category.getString("number"));
		node.setName(category.getString("name"));
		node.setLongNumber(category.getString("longnumber"));
		node.setLevel(category.getInt("level"));
		node.setLeaf(category.getBoolean("isleaf"));
		node.setType(category.getString("type"));
		return node;
	}

	/**
	 * Creates the list on first use and returns that same list afterwards, so callers add to it
	 * directly. The initial capacity of 10 is only a sizing hint and does not limit the list.
	 */
	public List<MetaFragmentTemplateGroupTreeNode> createOrGetChildren() {
		if (children == null) {
			children = new ArrayList<>(10);
		}
		return children;
	}

	/**
	 * Same lazy pattern for fragments. After setTempFragments replaces the list, later createOrGet
	 * calls return the replacement.
	 */
	public List<MetaFragmentTemplate> createOrGetTempFragments() {
		if (tempFragments == null) {
			tempFragments = new ArrayList<>(10);
		}
		return tempFragments;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<MetaFragmentTemplateGroupTreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<MetaFragmentTemplateGroupTreeNode> children) {
		this.children = children;
	}

	public List<MetaFragmentTemplate> getTempFragments() {
		return tempFragments;
	}

	public void setTempFragments(List<MetaFragmentTemplate> tempFragments) {
		this.tempFragments = tempFragments;
	}
}
