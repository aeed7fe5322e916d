/*
 * Loads the enabled fragment groups and the enabled fragment templates, builds a group tree from
 * them and returns it as JSON. It also returns one fragment's designer metadata text.
 * getFragmentTemplates calls loadFragments and turns each group row into a tree node, indexed by
 * group id. It hangs level-1 groups under a synthetic root and other groups under the node keyed
 * by their parent.number. It then attaches templates by group.number, prunes empty groups and
 * serializes the root's children.
 */
package kd.bos.mservice.metatemplate.fragment;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetaFragmentTemplateServiceImpl {

	private static final String ID_NUMBER_NAME = "id,number,name,";

	private static final String SELECT_FIELDS = "longnumber,level,isleaf,parent.number,order";

	private static final String ENABLE = "enable";

	private static final String LEVEL = "level";

	private static final String METAFRAGTPLCAT_ORDERBY = "level,order";

	private static final String SELECT_FIELDS_2 = "id,number,name,group.number,";

	// 片段分组（页面树显示）
	private static final String BOS_METAFRAGTPLCAT = "bos_metafragtplcat";
	// 片段列表
	private static final String BOS_METAFRAGTPL = "bos_metafragtpl";

	/**
	 * 
	 * @Description 加载片段模板：分别加载片段分组和片段
	 */
	private DynamicObjectCollection[] loadFragments() {
		// Sorting by level, then order, fixes the sequence in which groups are appended to each
		// children list, so siblings keep the order column's sequence.
		DynamicObjectCollection categories = QueryServiceHelper.query(BOS_METAFRAGTPLCAT,
				ID_NUMBER_NAME + SELECT_FIELDS + ",type",
				new QFilter[] { new QFilter(ENABLE, "=", "1") }, METAFRAGTPLCAT_ORDERBY);
		DynamicObjectCollection fragments = QueryServiceHelper.query(BOS_METAFRAGTPL, SELECT_FIELDS_2 + "src",
				new QFilter[] { new QFilter(ENABLE, "=", "1") });

		return new DynamicObjectCollection[] { categories, fragments };
	}

	/**
	 * 
	 * @Description 获取页面片段模板
	 */
	public String getFragmentTemplates() {
		DynamicObjectCollection[] result = null;
		// An exception from either query makes the method return the empty JSON array "[]" instead
		// of propagating.
		try {
			result = loadFragments();
		} catch (Exception e) {
			return "[]";
		}

		DynamicObjectCollection categories = result[0];
		DynamicObjectCollection templates = result[1];

		// nodes is index-aligned with categories, so the loops below read level and parent.number
		// from categories.get(i) for nodes.get(i).
		List<MetaFragmentTemplateGroupTreeNode> nodes = categories.stream()
				.map(MetaFragmentTemplateGroupTreeNode::of).collect(Collectors.toList());
		// 片段分组映射 群组id-> 群组
		Map<String, MetaFragmentTemplateGroupTreeNode> nodeMap = nodes.stream()
				.collect(Collectors.toMap(MetaFragmentTemplateGroupTreeNode::getGroupId, item -> item));
		// The synthetic root exists only to collect top-level groups; only its children list is
		// serialized.
		MetaFragmentTemplateGroupTreeNode root = new MetaFragmentTemplateGroupTreeNode();
		for (int i = 0; i < nodes.size(); i++) { // 顶级分组填充到根下，否则填充到父分组节点上
			int level = categories.get(i).getInt(LEVEL);
			// 顶级分组节点包含一级分组，和子分组
			if (level == 1) {
				root.createOrGetChildren().add(nodes.get(i));
			} else {
				// A non-top-level group whose parent.number matches no enabled group is attached
				// nowhere and so never appears in the output.
				MetaFragmentTemplateGroupTreeNode node = nodeMap
						.get(categories.get(i).getString("parent.number"));
				if (node != null) {
					node.createOrGetChildren().add(nodes.get(i));
				}
			}
		}
		List<MetaFragmentTemplate> metaFragmentTemplates = templates.stream().map(MetaFragmentTemplate::of)
				.collect(Collectors.toList());
		// 片段填充到片段节点上
		for (int i = 0; i < metaFragmentTemplates.size(); i++) {
			String groupId = templates.get(i).getString("group.number");
			// Templates whose group.number matches no enabled group are skipped.
			MetaFragmentTemplateGroupTreeNode node = nodeMap.get(groupId);
			if (node != null) {
				node.createOrGetTempFragments().add(metaFragmentTemplates.get(i));
			}
		}
		// 删除空模板：没有子片段、纯分组
		for (int i = nodes.size() - 1; i >= 0; i--) {
			MetaFragmentTemplateGroupTreeNode node = nodes.get(i);
			if ((node.getTempFragments() == null || node.getTempFragments().size() <= 0)
					&& (node.getChildren() == null || node.getChildren().size() <= 0)) {
				MetaFragmentTemplateGroupTreeNode parent = nodeMap.get(categories.get(i).getString("parent.number"));
				if(parent != null) {
					parent.getChildren().remove(node);
				} else {
					// This branch also covers level-1 groups; removing a node that was never
					// attached is a no-op.
					root.createOrGetChildren().remove(node);
				}
			}
		}

		return SerializationUtils.toJsonString(root.createOrGetChildren());
	}

	// 获取片段的设计元数据（data_tag）
	public String getDesignerFragmentMetadata(String fragmentId) {
		// Matches the fragment by number and requires it to be enabled. No matching row, or a null
		// data_tag, yields "".
		DynamicObject fragment = QueryServiceHelper.queryOne(BOS_METAFRAGTPL, SELECT_FIELDS_2 + "src,data_tag",
				new QFilter[] {new QFilter("number", "=", fragmentId), new QFilter(ENABLE, "=", "1") });
		if (fragment == null) {
			return "";
		}
		String result = fragment.getString("data_tag");
		if(result == null) {
			result = "";
		}
		return result;
	}
}
