/*
 * Contract for dynamic plugins with three groups of calls. Runtime lookups return DynPlugin lists
 * for a form or for an operation. Write and clear calls handle runtime metadata and its cache per
 * form or per entity. Definition and binding calls take DynPlugin or DynPluginBind carriers and
 * report through ApiResult. The getClearCacheInfos calls turn definition or binding ids into maps
 * naming the form, interface type, client and operation key they touch.
 */
package kd.bos.service.dynplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.result.ApiResult;

/**
 * 动态插件服务：表单、操作的动态插件查询，运行期元数据写入与清除，插件定义与注册的增删改查
 */
public interface DynamicPluginService {

	/**
	 * 操作插件：按操作标识查询表单（含继承的父表单及子页面）注册的插件
	 */
	List<DynPlugin> getDynamicPluginsForOp(String formNumber, String eventmethod, String operationKey);

	/**
	 * 表单插件：按接口类型、事件、客户端查询表单（含继承的父表单及子页面）注册的插件
	 */
	List<DynPlugin> getDynamicPluginsForForm(String formNumber, String interfacetype, String eventmethod, String client);

	boolean writeFormRuntimeMeta(String formId, String key, String data);

	boolean writeEntityRuntimeMeta(String entityNumber, String key, String data);

	boolean clearFormRuntimeMetaCache(String formId, String key);

	boolean clearEntityRuntimeMetaCache(String entityNumber, String key);

	/**
	 * 插件定义涉及的表单：每项含 formNumber、interfacetype、client、operationkey
	 */
	List<Map<String, String>> getClearCacheInfosByDynPluginIds(List<Object> dynPluginIds);

	/**
	 * 插件注册涉及的表单：每项含 formNumber、interfacetype、client、operationkey
	 */
	List<Map<String, String>> getClearCacheInfosByDynPluginBindIds(List<Object> dynPluginBindIds);

	List<DynamicObject> loadDynPlugin(DynPlugin dynPlugin);

	List<DynamicObject> loadDynPluginBind(DynPluginBind dynPluginBind);

	/**
	 * This overload takes both carriers, so one query can use fields from a definition and from a
	 * binding at once.
	 */
	List<DynamicObject> loadDynPluginBind(DynPlugin dynPlugin, DynPluginBind dynPluginBind);

	/**
	 * 当前开发商的插件定义 id
	 */
	List<Object> loadDynPluginID(DynPlugin dynPlugin);

	/**
	 * 当前开发商的插件注册 id
	 */
	List<Object> loadDynPluginBindID(DynPluginBind dynPluginbind);

	/**
	 * This overload takes both carriers, like the matching loadDynPluginBind overload.
	 */
	List<Object> loadDynPluginBindID(DynPlugin dynPlugin, DynPluginBind dynPluginbind);

	ApiResult saveDynPlugin(DynPlugin dynPlugin);

	ApiResult updateDynPlugin(DynPlugin dynPlugin);

	ApiResult saveDynPluginBind(DynPluginBind dynPluginBind);

	ApiResult updateDynPluginBind(DynPluginBind dynPluginbind);

	/**
	 * 启用或禁用插件注册
	 */
	ApiResult enableDynPluginBind(long dynPluginbindId, boolean enable);

	/**
	 * 删除插件定义：仍有注册时拒绝
	 */
	ApiResult deleteDynPlugin(long dynPluginId);

	ApiResult deleteDynPluginBind(long dynPluginBindId);
}
