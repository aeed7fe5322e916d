/*
 * Builds the scheme-template JSON for one control type. It takes the enabled bos_schemetemplate
 * rows whose group.number equals the control type, sorts them by order and groups them by title in
 * that sorted sequence. Each row becomes a MetaSchemeTemplate with its json_tag parsed into an
 * object. Each title group becomes a MetaSchemeTemplateChildren, and all of them go under one
 * MetaSchemeTemplateParent named after the control type. That parent is serialized as a
 * one-element JSON array.
 */
package kd.bos.mservice.metatemplate.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 
 * @Description 方案模板数据服务
 */
public class MetaSchemeTemplateServiceImpl {

	private static final String ENABLE = "enable";

	private static final String TEMPLATEITEMS = "number,name,enable,group.number,json_tag,title,mulcolums,smallimg,image,order,value,hoverimg";

	private static final Log LOGGER = LogFactory.getLog(MetaSchemeTemplateServiceImpl.class);

	/**
	 * 
	 * @param controlType 控件类型
	 */
	public String getTemplateScheme(String controlType) {
		// When no rows match, the output is still one parent, with an empty children list.
		DynamicObjectCollection schemeTemplate = QueryServiceHelper.query("bos_schemetemplate", TEMPLATEITEMS,
				new QFilter[] { new QFilter("group.number", "=", controlType),
						new QFilter(ENABLE, "=", "1") });
		List<DynamicObject> sortSchemeTemplate = sortOrder(schemeTemplate);
		// 先按分组分类
		Map<String, List<DynamicObject>> dynamicObjectGroupMap = 
				sortSchemeTemplate.stream().collect(Collectors.groupingBy(x -> x.getString("title"),
				LinkedHashMap::new, Collectors.toList()));
		List<MetaSchemeTemplateChildren> childList = new ArrayList<MetaSchemeTemplateChildren>(10);
		for (Map.Entry<String, List<DynamicObject>> entry : dynamicObjectGroupMap.entrySet()) {
			String title = entry.getKey(); // 分组名
			List<DynamicObject> dynamicObjectList = entry.getValue(); // 该分组的数据
			List<MetaSchemeTemplate> items = new ArrayList<MetaSchemeTemplate>(10);
			for (DynamicObject dynamicObject : dynamicObjectList) {
				MetaSchemeTemplate item = new MetaSchemeTemplate();
				String number = dynamicObject.getString("number");
				item.setKey(number);
				item.setName(dynamicObject.getString("name"));
				item.setSmallImg(dynamicObject.getBoolean("smallImg"));
				item.setImage(dynamicObject.getString("image"));
				item.setValue(dynamicObject.getInt("value"));
				item.setHoverimg(dynamicObject.getString("hoverimg"));
				// json字符串转json对象
				String jsonTag = dynamicObject.getString("json_tag");
				if (StringUtils.isNotEmpty(jsonTag)) {
					// A json_tag that fails to parse, or parses to something other than a
					// JSONObject so that the cast throws, is logged with the row number. The item
					// is still added without JSON.
					try {
						item.setJson((JSONObject) JSON.parse(jsonTag));
					} catch (Exception e) {
						LOGGER.error(number + "："
								+ ResManager.loadKDString("对应的Json字符串数据有误。", "MetaSchemeTemplateServiceImpl_0", "bos-mservice-form"));
					}
				}
				items.add(item);
			}
			MetaSchemeTemplateChildren child = new MetaSchemeTemplateChildren();
			child.setTitle(title);
			// The group's multi-column flag comes from its first row. groupingBy never creates an
			// empty list, so get(0) is always present.
			child.setMulColums((Boolean)dynamicObjectList.get(0).get("mulColums"));
			child.setItems(items);
			childList.add(child);
		}

		MetaSchemeTemplateParent parent = new MetaSchemeTemplateParent();
		parent.setControlName(controlType);
		parent.setChildren(childList);
		return SerializationUtils.toJsonString(Collections.singletonList(parent));
	}

	/**
	 * Rows with a null or zero order sort after all others. The rest sort ascending by order minus
	 * order. Example: orders 3, 0, 1 give 1, 3, 0. The stream sort is stable, so ties keep the
	 * query's row sequence.
	 */
	private List<DynamicObject> sortOrder(DynamicObjectCollection dynamicObjects) {
		return dynamicObjects.stream().sorted((a, b) -> {
			Integer orderA = (Integer)a.get("order");
			Integer orderB = (Integer)b.get("order");
			if (orderA == null || orderA.equals(0)) {
				return (orderB == null || orderB.equals(0)) ? 0 : 1;
			}
			if (orderB == null || orderB.equals(0)) {
				return -1;
			}
			return orderA - orderB;
		}).collect(Collectors.toList());
	}
}
