/*
 * Manages dynamic plugin definitions (bos_dynplugin) and their bindings to forms
 * (bos_dynpluginbind), and writes runtime metadata rows into T_META_FORM or T_META_ENTITY. A
 * plugin lookup expands a form number into the form, the ids on its inheritpath and every enabled
 * child page under them, then gathers the enabled bindings of each id through the cached
 * loadFromCache path. Save, update, enable and delete first check that the current developer (ISV)
 * owns the record. They then map the request object onto a DynamicObject, save it with
 * BusinessDataWriter and clear the design-time caches. Cache-clear info for a binding is read from
 * stored data, so it must be gathered before a delete, and on an update both before and after the
 * save.
 */
package kd.bos.service.dynplugin;

import java.lang.reflect.Method;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.form.dynplugin.FormDynamicProxyPluginFactory;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dynplugin.DynamicPluginBindDesignMeta;
import kd.bos.metadata.dynplugin.DynamicPluginDesignMeta;
import kd.bos.mservice.result.ApiResult;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.util.CollectionUtils;

/**
 * Holds no instance fields; every call reads its state from the meta database, the ORM and the
 * distributed caches, so one instance can serve concurrent calls.
 */
public class DynamicPluginServiceImpl implements DynamicPluginService {

	private static final Log log = LogFactory.getLog(DynamicPluginServiceImpl.class);

	/**
	 * Span type for the runtime-meta writes and the form-number plugin lookup; the read helpers
	 * use SPAN_TYPE_READER instead.
	 */
	private static final String TYPE_NAME = "DynamicPluginServiceImpl";
	private static final String SPAN_TYPE_READER = "datareader";
	private static final String PARAM_FILTERS = "filters";

	public static final String FORMID_DYNPLUGIN = "bos_dynplugin";// 动态插件定义标识
	public static final String FORMID_DYNPLUGINBIND = "bos_dynpluginbind";// 动态插件注册标识
	/**
	 * The dotted keys are paths from a bos_dynpluginbind row to fields of its referenced
	 * definition, so bind queries can filter on the definition's interface type, event, client and
	 * number.
	 */
	public static final String KEY_INTERFACETYPE = "dynplugin.interfacetype";// 接口对象类型的属性字段
	public static final String KEY_EVENTMETHOD = "dynplugin.eventmethod";// 事件标识属性字段
	public static final String KEY_CLIENT = "dynplugin.client";// 客户端类型标识属性字段
	public static final String KEY_NUMBER = "dynplugin.number";// 标识属性字段
	public static final String KEY_ENABLE = "enable";// 启用状态属性字段
	/**
	 * Read from bos_formmeta rows and matched against MODELTYPE_LISTS before a form is walked for
	 * plugins.
	 */
	public static final String MODELTYPE = "modeltype";// 模型类型属性字段
	public static final String KEY_TEXT = "text";

	public static final String KEY_ID = "id";
	/**
	 * Same value as KEY_DYNPLUGIN_NUMBER; the lookup reads this field of the referenced definition
	 * as the plugin class name.
	 */
	private static final String NUMBER = "number";
	//bos_dynplugin主要动态插件的字段
	public static final String KEY_DYNPLUGIN_ROLE = "role";
	public static final String KEY_DYNPLUGIN_INTERFACETYPE = "interfacetype";
	public static final String KEY_DYNPLUGIN_EVENTMETHOD = "eventmethod";

	public static final String KEY_DYNPLUGIN_CLASSNAME = "classname";
	public static final String KEY_DYNPLUGIN_NUMBER = "number";
	/**
	 * Holds the composed key className_eventmethod_id that dynPluginConvertToDynamicObject writes
	 * on every save or update.
	 */
	public static final String KEY_DYNPLUGIN_NUMBERPK = "number_pk";
	public static final String KEY_DYNPLUGIN_NAME = "name";
	public static final String KEY_DYNPLUGIN_CODETYPE = "codeType";
	public static final String KEY_DYNPLUGIN_BIZAPP = "bizapp";
	/**
	 * Stores the description as a JSON object with a single "text" entry, built in
	 * dynPluginConvertToDynamicObject.
	 */
	public static final String KEY_DYNPLUGIN_PLUGINDESC = "plugindesc_tag";
	/**
	 * Owner developer id; definitions and bindings are written with the current ISV and every
	 * query or ownership check compares against it.
	 */
	public static final String KEY_DYNPLUGIN_ISV = "isv";	
	/**
	 * Stored as "1" for enabled; enableDynPluginBind writes "2" for disabled.
	 */
	public static final String KEY_DYNPLUGIN_ENABLE = "enable";	
	//bos_dynpluginbind
	public static final String KEY_DYNPLUGINBIND_DYNPLUGIN = "dynplugin";
	public static final String KEY_DYNPLUGINBIND_OBJECTTYPE = "objecttype";
	public static final String KEY_DYNPLUGINBIND_OPERATIONKEY = "operationkey";// 操作标识属性字段
	public static final String KEY_DYNPLUGINBIND_RUNCONDITION = "runcondition";

	public static final String KEY_DYNPLUGINBIND_CLIENT = "client";
	/**
	 * Plugin lookup only returns bindings where this field equals "1".
	 */
	public static final String KEY_DYNPLUGINBIND_APPLYSUBPAGE = "applysubpage";
	

    // 不支持查询动态插件的表单
	private static final List<String> UNSUPPORTED_FORMIDS = 
			Arrays.asList(new String[] { FORMID_DYNPLUGIN, FORMID_DYNPLUGINBIND});
	
	/**
	 * getTopPageInfo returns null, and getSubPageInfo skips the form, when a form's model type is
	 * missing or not in this list.
	 */
	private static final List<String> MODELTYPE_LISTS = 
			Arrays.asList(new String[] { "DynamicFormModel","MobileFormModel", "BillFormModel", "MobileBillFormModel", "BaseFormModel" , "MobileListModel"});
	
	
	/**
	 * Interface type of operation plugins; getDynamicPluginsForOp passes it, and a definition
	 * saved with it gets ENTITY_ROLE instead of LAYOUT_ROLE.
	 */
	public static final String OPERATE_PLUGIN ="4";
	/**
	 * FNUMBER, FKEY and FTYPE identify a runtime-meta row in both tables; FTYPE always holds
	 * RuntimeMetaType.DynPlugin.
	 */
	private static final String T_META_FORM = "T_META_FORM";
	private static final String T_META_ENTITY = "T_META_ENTITY";

    /**
     * Resource project passed to ResManager.loadKDString for every error message below.
     */
    private static final String BOS_MSERVICE_FORM ="bos-mservice-form";


	//类型，表单、实体
	public static final String LAYOUT_ROLE="1";//表单
	/**
	 * Also compared with the "type" field of bos_formmeta, both for choosing masterid when
	 * clearing caches and for selecting child pages in getAllChildrenPages.
	 */
	public static final String ENTITY_ROLE="2";//实体

	//插件语言
	public static final String CODETYPE_JAVA = "0";//JAVA
	public static final String CODETYPE_KINGSCRIPT = "4";
	
	/**
	 * Code returned with every ApiResult.error built in this class.
	 */
	public static final String ERRORCODE="4";
	
	/**
	 * Distributed cache region shared by the clear*RuntimeMetaCache methods.
	 */
	private static final String REGION = "meta";
	

	/**
	 * Operation lookups pin the interface type to OPERATE_PLUGIN and pass an empty client, which
	 * getDynamicPluginsByFormId treats as no client filter.
	 */
	@Override
	public List<DynPlugin> getDynamicPluginsForOp(String formNumber, String eventmethod, String operationKey) {
		return getDynamicPluginsByNumber(formNumber, OPERATE_PLUGIN, eventmethod, operationKey, "");
	}

	/**
	 * Form lookups pass an empty operation key, so bindings are not filtered by operation.
	 */
	@Override
	public List<DynPlugin> getDynamicPluginsForForm(String formNumber, String interfacetype, String eventmethod,
			String client) {
		return getDynamicPluginsByNumber(formNumber, interfacetype, eventmethod, "", client);
	}
	
	/**
	 * Builds the cache handle anew on each call, using the "meta" region with an HA policy.
	 */
	private static DistributeSessionlessCache getCache() { 
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION, 
				new DistributeCacheHAPolicy());
	}
	
	/**
	 * Scopes the cache type to the caller's current app group.
	 */
	private static String getCacheType(String number) {
		String appGroup = AppGroupUtils.getCurrentAppGroup();
		return getCacheType(appGroup, number);
	}
	
	/**
	 * Scopes by account and app group, leaving the default group unprefixed; for account A and
	 * number f1 the result is "A_meta_f1" in "defaultGroup" and "A_meta_g2_f1" in group g2.
	 */
	private static String getCacheType(String appGroup, String number) {
		String accountId = CacheKeyUtil.getAcctId();
		if("defaultGroup".equals(appGroup)) {
			return String.format("%s_meta_%s", accountId, number);
		} else {
			return String.format("%s_meta_%s_%s", accountId, appGroup, number);
		}
	}
	
	/**
	 * Prefixes the key with the numeric meta type; metaType 7 and key "k" give "7_k".
	 */
	private static String getCacheKey(String key, int metaType) { 
		return String.format("%s_%s", metaType,  key);
	}
	

	/**
	 * isEntity false routes the write to T_META_FORM.
	 */
	@Override
	public boolean writeFormRuntimeMeta(String formId, String key, String data) {
		return writeRuntimeMeta(formId, key, data, false);
	}

	/**
	 * isEntity true routes the write to T_META_ENTITY.
	 */
	@Override
	public boolean writeEntityRuntimeMeta(String entityNumber, String key, String data) {
		return writeRuntimeMeta(entityNumber, key, data, true);
	}
	
	/**
	 * Deletes the database rows, then removes the distributed cache entry with the same number and
	 * key. The database result is returned, and the cache removal runs whether or not any row was
	 * deleted.
	 */
	@Override
	public boolean clearFormRuntimeMetaCache(String formId, String key) { 
		boolean removed = deleteRuntimeMeta(formId, key, false);
		getCache().remove(getCacheType(formId), 
				getCacheKey(key, RuntimeMetaType.DynPlugin.getValue()));
		return removed;
	}

	/**
	 * Entity variant of clearFormRuntimeMetaCache; it uses the same cache type and key scheme, so
	 * form and entity entries with the same number and key share one cache slot.
	 */
	@Override
	public boolean clearEntityRuntimeMetaCache(String entityNumber, String key) { 
		boolean removed = deleteRuntimeMeta(entityNumber, key, true);
		getCache().remove(getCacheType(entityNumber),
				getCacheKey(key, RuntimeMetaType.DynPlugin.getValue()));
		return removed;
	}

	
	/**
	 * Replaces the runtime-meta row for a number and key with new data. The form's id is resolved
	 * through bos_formmeta; if no form has that number it returns false without touching the
	 * table. An empty key writes a row without FKEY and deletes every DynPlugin row for the
	 * number.
	 */
	private boolean writeRuntimeMeta(String entityNumber, String key, String data, boolean isEntity) {
		EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "writeRuntimeMeta");
		try {
			String tableName = T_META_FORM;
			if(isEntity) {
				tableName = T_META_ENTITY;
			}
			
			QFilter q = new QFilter(NUMBER, "=", entityNumber);
			QFilter[] filters= { q };
			// Only the id is selected; the first matching row's primary key becomes FID of the
			// inserted row.
			List<DynamicObject> dynamicObjects = loadFromCache("bos_formmeta", "id", filters);
			Object fid = "";
			if(dynamicObjects == null || dynamicObjects.size() <= 0) {
				return false;
			}
			fid = dynamicObjects.get(0).getPkValue();
			String deleteSql;// 数据库操作
			String insertSql;// 数据库操作
			
			if(StringUtils.isNotEmpty(key)) {
				// %S renders the table name in upper case; both candidate names are already upper
				// case.
				deleteSql = String.format("DELETE FROM %S WHERE FNUMBER=? AND FKEY=? AND FTYPE=?", tableName);
				insertSql = String.format("INSERT INTO %S(FNUMBER,FKEY,FTYPE,FID,FTIMESTAMP,FDATA) VALUES(?, ?, ?, ?, ?, ?)", tableName);
			} else {
				deleteSql = String.format("DELETE FROM %S WHERE FNUMBER=? AND FTYPE=?", tableName);
				insertSql = String.format("INSERT INTO %S(FNUMBER,FTYPE,FID,FTIMESTAMP,FDATA) VALUES(?, ?, ?, ?, ?)", tableName);
			}

			// Both helpers branch on the same StringUtils.isNotEmpty(key) test as the SQL above,
			// so each parameter array matches the placeholders of the statement chosen here.
			SqlParameter[] deleteParams = this.getDeleteRuntimeMetaParams(entityNumber, key);
			SqlParameter[] insertParams = this.getInsertRuntimeMetaParams(entityNumber, fid, key, data);
			// Tags, including the possibly large data string, are only attached when the span
			// records in real time.
			if(span.isRealtime()) {
				span.addTag("entityNumber", entityNumber);
				span.addTag("key", key);
				span.addTag("data", data);
				span.addTag("tableName", tableName);
			}
			
			// The delete and insert run in their own new transaction, so they commit together
			// regardless of any outer transaction. On a runtime exception the transaction is
			// marked for rollback, which undoes the delete, and the exception is rethrown.
			try (TXHandle txHandle = TX.requiresNew()) {
				try {
					DB.execute(DBRoute.meta, deleteSql, deleteParams);
					// The insert's DB.execute result is the method's result.
					return DB.execute(DBRoute.meta, insertSql, insertParams);
				} catch (RuntimeException e) {
					txHandle.markRollback();
					throw e;
				}
			}
		} finally {
		    // Closing in finally also covers the early false return above.
		    span.close();
        }
	}
	
	/**
	 * Uses the same table and key rules as writeRuntimeMeta but skips the bos_formmeta lookup, so
	 * it runs even when no form with that number exists.
	 */
	private boolean deleteRuntimeMeta(String entityNumber, String key, boolean isEntity) {
		EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "deleteRuntimeMeta");
		try {
			String tableName = T_META_FORM;
			if(isEntity) {
				tableName = T_META_ENTITY;
			}

			String deleteSql;// 数据库操作
			
			if(StringUtils.isNotEmpty(key)) {
				deleteSql = String.format("DELETE FROM %S WHERE FNUMBER=? AND FKEY=? AND FTYPE=?", tableName);
			} else {
				deleteSql = String.format("DELETE FROM %S WHERE FNUMBER=? AND FTYPE=?", tableName);
			}
			
			SqlParameter[] deleteParams = this.getDeleteRuntimeMetaParams(entityNumber, key);
			if(span.isRealtime()) {
				span.addTag("entityNumber", entityNumber);
				span.addTag("key", key);
				span.addTag("tableName", tableName);
			}
			// A single statement in a new transaction, so no explicit rollback marking is needed.
			try (TXHandle txHandle = TX.requiresNew()) {
				return DB.execute(DBRoute.meta, deleteSql, deleteParams);
			}
		} finally {
		    span.close();
        }
	}
	/**
	 * Builds parameters in placeholder order for the insert chosen by writeRuntimeMeta: six when a
	 * key is given, five without FKEY otherwise.
	 */
	private SqlParameter[] getInsertRuntimeMetaParams(String formId, Object fid, String key, String data) {
		SqlParameter[] params;
		if(StringUtils.isNotEmpty(key)) {
			params = new SqlParameter[6];
			// The parameter order must match the column order of the insert statement.
			params[0] = new SqlParameter("FNUMBER", Types.VARCHAR, formId);
			params[1] = new SqlParameter("FKEY", Types.VARCHAR, key);
			params[2] = new SqlParameter("FTYPE", Types.SMALLINT, RuntimeMetaType.DynPlugin.getValue());
			params[3] = new SqlParameter("FID", Types.VARCHAR, fid);
			// The timestamp is taken when the parameters are built, just before the transaction
			// starts.
			params[4] = new SqlParameter("FTIMESTAMP", Types.BIGINT, Long.valueOf(System.currentTimeMillis()));
			params[5] = new SqlParameter("FDATA", Types.NCLOB, data);
		} else {
			params = new SqlParameter[5];
			params[0] = new SqlParameter("FNUMBER", Types.VARCHAR, formId);
			params[1] = new SqlParameter("FTYPE", Types.SMALLINT, RuntimeMetaType.DynPlugin.getValue());
			params[2] = new SqlParameter("FID", Types.VARCHAR, fid);
			params[3] = new SqlParameter("FTIMESTAMP", Types.BIGINT, Long.valueOf(System.currentTimeMillis()));
			params[4] = new SqlParameter("FDATA", Types.NCLOB, data);
		}
	    return params;
	}
	
	/**
	 * Builds three parameters (FNUMBER, FKEY, FTYPE) for a non-empty key and two (FNUMBER, FTYPE)
	 * otherwise, matching the delete statements.
	 */
	private SqlParameter[] getDeleteRuntimeMetaParams(String formId, String key) {
		SqlParameter[] params;
		if(StringUtils.isNotEmpty(key)) {
			params = new SqlParameter[3];
			params[0] = new SqlParameter("FNUMBER", Types.VARCHAR, formId);
			params[1] = new SqlParameter("FKEY", Types.VARCHAR, key);
			params[2] = new SqlParameter("FTYPE", Types.SMALLINT, RuntimeMetaType.DynPlugin.getValue());
		} else {
			params = new SqlParameter[2];
			params[0] = new SqlParameter("FNUMBER", Types.VARCHAR, formId);
			params[1] = new SqlParameter("FTYPE", Types.SMALLINT, RuntimeMetaType.DynPlugin.getValue());
		}
	    return params;
	}
	
	
	/**
	 * Expands a form number into the ids to search, then concatenates the bindings found for each
	 * id in that order. The search list is the form's own id, its inheritpath ancestors, and all
	 * enabled child pages under each of these. Empty strings in the criteria act as wildcards.
	 */
	private List<DynPlugin> getDynamicPluginsByNumber(String formNumber, String interfacetype, String eventmethod,
			String operationkey, String client) {
		EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "deleteRuntimeMeta");
		try {
			if(span.isRealtime()) {
				span.addTag("formNumber", formNumber);
				span.addTag("interfacetype", interfacetype);
				span.addTag("eventmethod", eventmethod);
				span.addTag("operationkey", operationkey);
				span.addTag("client", client);
			}
			
			// 对当前标识校验，不查询此表单相关的插件动作
			if (UNSUPPORTED_FORMIDS.contains(formNumber)) {
				return new ArrayList<DynPlugin>(0);
			}
			List<String> allFormIds = new ArrayList<String>(10);
			// Null here means a blank number, an unknown form, or a model type outside
			// MODELTYPE_LISTS; all three give an empty result.
			List<String> topFormIds = this.getTopPageInfo(formNumber);
			
			if(topFormIds == null || topFormIds.isEmpty()) {
				return new ArrayList<DynPlugin>(0);
			}
			allFormIds.addAll(topFormIds);
			// getAllChildrenPages is recursive, so each top id contributes its whole descendant
			// tree, not just direct children.
			for(String formId:topFormIds) {
				List<String> allChildrenFormIds =  this.getAllChildrenPages(formId);
				if(CollectionUtils.isNotEmpty(allChildrenFormIds)) {
					allFormIds.addAll(allChildrenFormIds);
				}
			}
			if(span.isRealtime()) {
				span.addLocaleTag("allFormIds", allFormIds);
			}
			
			List<DynPlugin> plugins = new ArrayList<DynPlugin>(10);
			// Each id is queried separately through the cached loadFromCache path.
			for(String tempFormId:allFormIds) {
				List<DynPlugin> dynamicPlugins = getDynamicPluginsByFormId(tempFormId, interfacetype, eventmethod,
						operationkey, client);
				if(CollectionUtils.isNotEmpty(dynamicPlugins)) {
					plugins.addAll(dynamicPlugins);
				}
			}

			if(span.isRealtime()) {
				span.addLocaleTag("plugins", plugins);
			}
			return plugins;
		} finally {
		    span.close();
        }
	}

	/**
	 * Passing null for bind ids leaves only the "dynplugin in" filter in loadDynPluginBindIDs.
	 */
	@Override
	public List<Map<String, String>> getClearCacheInfosByDynPluginIds(List<Object> dynPluginIds) {
		return this.getClearCacheFormNumbers(dynPluginIds, null);
	}
	
	/**
	 * Passing null for plugin ids leaves only the "id in" filter.
	 */
	@Override
	public List<Map<String, String>> getClearCacheInfosByDynPluginBindIds(List<Object> dynPluginBindIds){
		return this.getClearCacheFormNumbers(null, dynPluginBindIds);
	}
	
	/**
	 * Returns one map per affected form, holding the form number, interface type, client and
	 * operation key that the DynamicPluginBindDesignMeta cache clearing uses. Bindings are found
	 * through loadDynPluginBindIDs, limited to the current ISV, and loaded in full. Each binding's
	 * target form is expanded to its sub pages before one map per form meta is emitted.
	 */
	private List<Map<String, String>> getClearCacheFormNumbers(List<Object> dynPluginIds,
			List<Object> dynPluginBindIds) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, "getDynamicPluginsByFormId");
		try {
			if(span.isRealtime()) {
				span.addLocaleTag("dynPluginIds", dynPluginIds);
				span.addLocaleTag("dynPluginBindIds", dynPluginBindIds);
			}
	
			// An empty id list, from missing input or from no bindings of the current ISV, returns
			// an empty list before any load.
			List<Object> listIds = loadDynPluginBindIDs(dynPluginIds, dynPluginBindIds);
			if(listIds == null || listIds.isEmpty()) {
				return new ArrayList<Map<String,String>>(0);
			}
			span.addLocaleTag("listIds", listIds);
			
			List<DynamicObject> dynamicObjects = loadDynamicObject(FORMID_DYNPLUGINBIND, listIds);
			if(dynamicObjects == null || dynamicObjects.isEmpty()) {
				return new ArrayList<Map<String,String>>(0);
			}
	
			List<Map<String, String>> allObjs = new ArrayList<Map<String, String>>(10);
			
			for (DynamicObject dynamicObject : dynamicObjects) {
				// The "_id" suffix reads the raw id of the referenced form rather than the loaded
				// object.
				String formId = dynamicObject.getString(KEY_DYNPLUGINBIND_OBJECTTYPE + "_id");
				List<Object> allFormIds = new ArrayList<Object>(10);
				List<Object> formIds = new ArrayList<Object>(1);
				formIds.add(formId);
				List<DynamicObject> formmetas = loadDynamicObject("bos_formmeta", formIds);
				if(formmetas != null && formmetas.size() > 0) {
					for(DynamicObject formMeta: formmetas) {
						String masterid = formMeta.getString("masterid");
						String type = formMeta.getString("type");
						String tempFormId = "";
						// For an entity-role meta with a masterid, the master's id is used as the
						// base, so for type "2" and masterid M the sub-page search runs on M.
						if(StringUtils.isNotEmpty(type) && ENTITY_ROLE.equals(type) && StringUtils.isNotEmpty(masterid)) {
							tempFormId = masterid;
						} else {
							tempFormId = formMeta.getString(KEY_ID);
						}
						allFormIds.add(tempFormId);
						// Adds every form whose inheritpath contains the base id and whose model
						// type is in MODELTYPE_LISTS.
						List<Object> subPageInfo = this.getSubPageInfo(tempFormId);
						if(CollectionUtils.isNotEmpty(subPageInfo)) {
							allFormIds.addAll(subPageInfo);
						}
					}
				}
				span.addLocaleTag("allFormIds" + formId, allFormIds);
				
				// Loads the base form and its sub pages in one call so each contributes a form
				// number.
				List<DynamicObject> allFormMetas = loadDynamicObject("bos_formmeta", allFormIds);
				
				if(allFormMetas != null && allFormMetas.size() > 0) {
					// A binding whose definition reference does not load as an object contributes
					// no maps.
					DynamicObject dynplugin = dynamicObject.getDynamicObject(KEY_DYNPLUGINBIND_DYNPLUGIN);
					if(dynplugin != null) {
						Map<String, String> obj;
						for(DynamicObject formMeta: allFormMetas) {
							obj = new HashMap<String,String>(10);
							obj.put("formNumber", formMeta.getString(NUMBER));
							obj.put("interfacetype", dynplugin.getString(KEY_DYNPLUGIN_INTERFACETYPE));
							// The client value comes from the referenced definition, not from the
							// binding.
							obj.put("client", dynplugin.getString("client"));
							obj.put("operationkey", dynamicObject.getString(KEY_DYNPLUGINBIND_OPERATIONKEY));
							allObjs.add(obj);
						}
					}
				}
			}
			span.addLocaleTag("allObjs", allObjs);
			return allObjs;
		} finally {
		    span.close();
        }
	}
		
	
	/**
	 *  获取动态表单插件的信息
	 */
	private List<DynPlugin> getDynamicPluginsByFormId(String formId, String interfacetype, String eventmethod,
			String operationkey, String client) {
		// Filters the bindings of one form id and maps each usable one to a DynPlugin.
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, "getDynamicPluginsByFormId");
		try {
			if(span.isRealtime()) {
				span.addTag("formId", formId);
				span.addTag("interfacetype", interfacetype);
				span.addTag("eventmethod", eventmethod);
				span.addTag("operationkey", operationkey);
				span.addTag("client", client);
			}
			
			List<QFilter> filters = new ArrayList<QFilter>(10);
			// A blank form id returns empty at once, so it never queries all bindings.
			if (!StringUtils.isNotBlank(formId)) {
				return new ArrayList<DynPlugin>(0);
			}
			// These three filters always apply: the bound form, applysubpage = "1" and enable =
			// "1". Each optional filter below is added only when its argument is not blank.
			filters.add(new QFilter(KEY_DYNPLUGINBIND_OBJECTTYPE, "=", formId));
			filters.add(new QFilter(KEY_DYNPLUGINBIND_APPLYSUBPAGE, "=", "1"));
			filters.add(new QFilter(KEY_ENABLE, "=", "1"));
			if (StringUtils.isNotBlank(interfacetype)) {
				// These dotted keys filter on fields of the referenced definition.
				filters.add(new QFilter(KEY_INTERFACETYPE, "=", interfacetype));
			}
			if (StringUtils.isNotBlank(eventmethod)) {
				filters.add(new QFilter(KEY_EVENTMETHOD, "=", eventmethod));
			}
			if (StringUtils.isNotBlank(operationkey)) {
				filters.add(new QFilter(KEY_DYNPLUGINBIND_OPERATIONKEY, "=", operationkey));
			}
			if (StringUtils.isNotBlank(client)) {
				filters.add(new QFilter(KEY_CLIENT, "=", client));
			}

			// Any exception while loading or mapping is logged and turned into an empty list, so a
			// failed lookup yields no plugins rather than an error.
			try {
				if(span.isRealtime()) {
					span.addLocaleTag(PARAM_FILTERS, filters);
				}
				// Only the definition reference and runcondition_tag are selected from the
				// binding.
				List<DynamicObject> objs = loadFromCache(FORMID_DYNPLUGINBIND, KEY_DYNPLUGINBIND_DYNPLUGIN + ",runcondition_tag",
						filters.toArray(new QFilter[filters.size()]));
				if (CollectionUtils.isEmpty(objs)) {
					return new ArrayList<DynPlugin>(0);
				}
				List<DynPlugin> list = new ArrayList<DynPlugin>(objs.size());
				for (DynamicObject obj : objs) {
					// Bindings whose definition did not load as an object are skipped.
					if(obj.get(KEY_DYNPLUGINBIND_DYNPLUGIN) instanceof DynamicObject) {
						DynamicObject dynpluginObject= (DynamicObject) obj.get(KEY_DYNPLUGINBIND_DYNPLUGIN);
						// The definition's number field serves as the class name; a blank number
						// skips the binding.
						String classname = dynpluginObject.getString(NUMBER);
						if (StringUtils.isNotBlank(classname)) {
							DynPlugin dynPlugin = new DynPlugin();
							dynPlugin.setFid(dynpluginObject.getLong(KEY_ID));
							dynPlugin.setClassName(classname);
							dynPlugin.setInterfacetype(dynpluginObject.getString(KEY_DYNPLUGIN_INTERFACETYPE));
							// The event method is read from the name field, which
							// dynPluginConvertToDynamicObject fills with the event method when a
							// definition is first saved.
							dynPlugin.setEventmethod(dynpluginObject.getString(KEY_DYNPLUGIN_NAME));
							String codetype = dynpluginObject.getString(KEY_DYNPLUGIN_CODETYPE);
							dynPlugin.setCodeType(codetype);
							// The run condition is read from the _tag field, which
							// dynPluginBindConvertToDynamicObject fills alongside runcondition.
							String conditionJson = obj.getString("runcondition_tag");
							if(StringUtils.isNotBlank(conditionJson)) {
								dynPlugin.setRuncondition(conditionJson);
							}
							list.add(dynPlugin);
						}
					}
				}
				if(span.isRealtime()) {
					span.addLocaleTag("list", list);
				}
				return list;
			} catch (Exception e1) {
				log.error("查询动态插件列表异常:", e1);
				return new ArrayList<DynPlugin>(0);
			}
		} finally {
		    span.close();
        }
	}
	
	

	/**
	 * Narrows the entity to the listed properties before loading, so the returned objects carry
	 * only those fields besides the id.
	 */
	private List<DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, "loadFromCache");
		try {
			if(span.isRealtime()) {
				span.addTag("entityName", entityName);
				span.addTag("selectProperties", selectProperties);
				span.addLocaleTag(PARAM_FILTERS, filters);
			}
			DynamicObjectType type = getSubEntityType(entityName, selectProperties);
			return loadFromCache(type, filters);
		} finally {
		    span.close();
        }
	}
	
	/**
	 * Splits on commas and trims each part into a set; "modeltype, inheritpath" gives {modeltype,
	 * inheritpath}, and repeated names collapse.
	 */
	private DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
		String[] properties = selectProperties.split(",");
		Set<String> select = new HashSet<String>(properties.length);
		for (String prop : properties) {
			select.add(prop.trim());
		}
		return EntityMetadataCache.getSubDataEntityType(entityName, select);
	}
	
	/**
	 * Resolves the primary keys in three tiers, then loads the objects through
	 * BusinessDataReader.loadFromCache. The tiers are: keys taken straight from a single plain id
	 * filter, keys cached by DataEntityCacheManager for these filters, and keys from an id-only
	 * query that are then cached.
	 */
	private List<DynamicObject>  loadFromCache(DynamicObjectType type, QFilter[] filters) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, "loadFromCache");
		try {
			if(span.isRealtime()) {
				span.addTag("entityName", type.getName());
				span.addLocaleTag(PARAM_FILTERS, filters);
			}
			
			List<Object> idList = new ArrayList<>();
			Object[] pks = null;
			// The shortcut applies only to exactly one filter on "id" with no nested conditions;
			// anything else goes through the pk cache.
			boolean singleIdFilter = (filters != null 
					&& filters.length == 1 
					&& filters[0] != null 
					&& filters[0].getProperty().equals("id") 
					&& filters[0].getNests(false).isEmpty());
			
			if (singleIdFilter) {
				// in
				if ("in".equals(filters[0].getCP()) && !filters[0].isExpressValue()) {
					// For "id in (...)", the listed values become the keys with duplicates
					// removed; values given as expressions are not used here.
					pks = QFilterUtil.getWithoutDuplicateInValues(filters[0].getValue());
					
				}
				// Eq
				else if ("=".equals(filters[0].getCP()) && !filters[0].isExpressValue()) {
					// For "id = x", the single value is the key.
					pks = new Object[] {filters[0].getValue()};
				}
			}

			if (pks == null) {
				DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
				pks = cacheManager.getCachePks(filters);
				if (pks == null) {
					// Only the id column is queried; the rows' ids are collected into idList.
					try (DataSet ds = ORM.create().queryDataSet("BusinessDataReader.LoadFromCache", type.getName(),
							"id", filters, null, -1, WithEntityEntryDistinctable.get())) {
						ds.forEach((row) -> {
							idList.add(row.get(0));
						});
					}
					pks = idList.toArray();
					// The ids just queried, even an empty array, are handed to the cache under
					// these filters.
					cacheManager.putCachePks(filters, pks);
				}
			}
			
			// The returned list follows the map's iteration order, not the order of pks.
			Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(pks, type);
			List<DynamicObject> list = new ArrayList<DynamicObject>(objs.size());
			if(objs != null && !objs.isEmpty()) {
				list.addAll(objs.values());
			}
			return list;
		} finally {
		    span.close();
        }
	}

	/**
	 * Ids come from loadDynPluginID, so only definitions of the current ISV are loaded in full.
	 */
	@Override
	public List<DynamicObject> loadDynPlugin(DynPlugin dynPlugin) {
		List<Object> listIds = this.loadDynPluginID(dynPlugin);
		return this.loadDynamicObject(FORMID_DYNPLUGIN, listIds);
	}

	@Override
	public List<DynamicObject> loadDynPluginBind(DynPluginBind dynPluginBind) {
		// With no definition criteria, only the binding's own fields filter the result.
		return this.loadDynPluginBind(null, dynPluginBind);
	}
	
	@Override
	public List<DynamicObject> loadDynPluginBind(DynPlugin dynPlugin, DynPluginBind dynPluginBind) {
		List<Object> listIds = this.loadDynPluginBindID(dynPlugin, dynPluginBind);
		return this.loadDynamicObject(FORMID_DYNPLUGINBIND, listIds);
	}
	
	/**
	 * 查询当前开发商下的动态插件
	 */
	@Override
	public List<Object> loadDynPluginID(DynPlugin dynPlugin) {
		// Filters are added only for set fields: a non-zero id and non-empty class name, event
		// method and client.
		List<QFilter> qFilters = new ArrayList<QFilter>(10);
		if (dynPlugin.getFid() != 0) {
			qFilters.add(new QFilter(KEY_ID, "=", dynPlugin.getFid()));
		}
		if(StringUtils.isNotEmpty(dynPlugin.getClassName())) {
			qFilters.add(new QFilter(NUMBER, "=", dynPlugin.getClassName()));
		}
		if(StringUtils.isNotEmpty(dynPlugin.getEventmethod())) {
			qFilters.add(new QFilter(KEY_DYNPLUGIN_EVENTMETHOD, "=", dynPlugin.getEventmethod()));
		}
		
		if(StringUtils.isNotEmpty(dynPlugin.getClient())) {
			qFilters.add(new QFilter(KEY_DYNPLUGINBIND_CLIENT, "=", dynPlugin.getClient()));
		}

		// With no criteria it returns empty instead of listing every definition; the ISV filter is
		// added only after this check.
		if(CollectionUtils.isEmpty(qFilters)) {
			return new ArrayList<Object>(0);
		}
		String currentIsv = ISVService.getISVInfo().getId();
		qFilters.add(new QFilter(KEY_DYNPLUGIN_ISV, "=", currentIsv));
		return this.loadIDByQFilter(FORMID_DYNPLUGIN, qFilters.toArray(new QFilter[qFilters.size()]));
	}
	
	/**
	 * 查询当前开发商下的动态插件
	 */
	public List<Object> loadDynPluginIDByPkId(long pkId) {
		List<QFilter> qFilters = new ArrayList<QFilter>(10);
		qFilters.add(new QFilter(KEY_ID, "=", pkId));

		String currentIsv = ISVService.getISVInfo().getId();
		qFilters.add(new QFilter(KEY_DYNPLUGIN_ISV, "=", currentIsv));
		return this.loadIDByQFilter(FORMID_DYNPLUGIN, qFilters.toArray(new QFilter[qFilters.size()]));
	}
	
	@Override
	public List<Object> loadDynPluginBindID(DynPluginBind dynPluginbind) {
		return this.loadDynPluginBindID(null, dynPluginbind);
	}
	
	@Override
	public List<Object> loadDynPluginBindID(DynPlugin dynPlugin, DynPluginBind dynPluginbind) {
		// Definition fields filter through the dotted paths on the binding, binding fields filter
		// directly, and all filters combine with AND.
		List<QFilter> qFilters = new ArrayList<QFilter>(10);
		if(dynPlugin != null) {
			if(StringUtils.isNotEmpty(dynPlugin.getClassName())) {
				qFilters.add(new QFilter(KEY_NUMBER, "=", dynPlugin.getClassName()));
			}
			if(StringUtils.isNotEmpty(dynPlugin.getInterfacetype())) {
				qFilters.add(new QFilter(KEY_INTERFACETYPE, "=", dynPlugin.getInterfacetype()));
			}
			if(StringUtils.isNotEmpty(dynPlugin.getEventmethod())) {
				qFilters.add(new QFilter(KEY_EVENTMETHOD, "=", dynPlugin.getEventmethod()));
			}
			if(StringUtils.isNotEmpty(dynPlugin.getClient())) {
				qFilters.add(new QFilter(KEY_CLIENT, "=", dynPlugin.getClient()));
			}
		}
		
		if(dynPluginbind != null) {
			if (dynPluginbind.getFid() != 0) {
				qFilters.add(new QFilter(KEY_ID, "=", dynPluginbind.getFid()));
			}
			if(dynPluginbind.getDynpluginId() != 0){
				qFilters.add(new QFilter(KEY_DYNPLUGINBIND_DYNPLUGIN, "=", dynPluginbind.getDynpluginId()));
			}
			if(StringUtils.isNotEmpty(dynPluginbind.getObjecttype())) {
				qFilters.add(new QFilter(KEY_DYNPLUGINBIND_OBJECTTYPE, "=", dynPluginbind.getObjecttype()));
			}
			if(StringUtils.isNotEmpty(dynPluginbind.getOperationkey())) {
				qFilters.add(new QFilter(KEY_DYNPLUGINBIND_OPERATIONKEY, "=", dynPluginbind.getOperationkey()));
			}
		}
		
		// Without criteria it returns empty; the ISV filter then restricts matches to bindings
		// owned by the current developer.
		if(CollectionUtils.isEmpty(qFilters)) {
			return new ArrayList<Object>(0);
		}

		String currentIsv = ISVService.getISVInfo().getId();		
		qFilters.add(new QFilter(KEY_DYNPLUGIN_ISV, "=", currentIsv));

		return this.loadIDByQFilter(FORMID_DYNPLUGINBIND, qFilters.toArray(new QFilter[qFilters.size()]));
	}
	
	/**
	 * Either list may be null or empty; when both are given, a binding must match both an "in"
	 * filter on its definition and one on its own id.
	 */
	private List<Object> loadDynPluginBindIDs(List<Object> dynPluginIds, List<Object> dynPluginbindIds) {
		List<QFilter> qFilters = new ArrayList<QFilter>(10);
		if(dynPluginIds != null && !dynPluginIds.isEmpty()) {
			qFilters.add(new QFilter(KEY_DYNPLUGINBIND_DYNPLUGIN, "in", dynPluginIds));
		}
		if(dynPluginbindIds != null && !dynPluginbindIds.isEmpty()) {
			qFilters.add(new QFilter(KEY_ID, "in", dynPluginbindIds));
		}
		
		if(CollectionUtils.isEmpty(qFilters)) {
			return new ArrayList<Object>(0);
		}
		String currentIsv = ISVService.getISVInfo().getId();
		qFilters.add(new QFilter(KEY_DYNPLUGIN_ISV, "=", currentIsv));
		
		return this.loadIDByQFilter(FORMID_DYNPLUGINBIND, qFilters.toArray(new QFilter[qFilters.size()]));
	}
	
	
	/**
	 * Queries ids directly through the ORM without the pk cache, in the order the data set returns
	 * them.
	 */
	private List<Object> loadIDByQFilter(String formId, QFilter[] qFilters) {
		List<Object> listIds = new ArrayList<Object>();
		try (DataSet ds = ORM.create().queryDataSet("BusinessDataReader.loadIDByQFilter", formId, "id", qFilters)) {
			ds.forEach((row) -> {
				listIds.add(row.get(0));
			});
		}
		return listIds;
	}
	
	/**
	 * Callers must pass a non-null list; an empty one returns empty without a load. Objects are
	 * loaded in full with the complete entity type.
	 */
	private List<DynamicObject> loadDynamicObject(String formId, List<Object> listIds) {
		if(listIds.isEmpty()) {
			return new ArrayList<DynamicObject>(0);
		}
		Object[] pks = listIds.toArray(new Object[listIds.size()]);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(formId);
		DynamicObject[] objs = BusinessDataReader.load(pks, mainType, Boolean.TRUE);
		List<DynamicObject> list = new ArrayList<DynamicObject>(listIds.size());
		if(objs != null && objs.length > 0) {
			list.addAll(Arrays.asList(objs));
		}
		return list;
	}
	
	
	/**
	 * Returns the form's own id followed by the non-blank inheritpath entries, or null for a blank
	 * number, no match, or an unsupported model type. With inheritpath "a,,b" the result is [id,
	 * a, b]. Entries are added as split and not trimmed; trim is used only in the blank test.
	 */
	private List<String> getTopPageInfo(String formNumber) {
		if(StringUtils.isBlank(formNumber)) {
			return null;
		}
		
		QFilter q = new QFilter(NUMBER, "=", formNumber);
		QFilter[] filters= { q };
		List<DynamicObject> dynamicObjects = loadFromCache("bos_formmeta", "modeltype,inheritpath", filters);
		// Only the first form with the number is used.
		if(dynamicObjects.size() > 0) {
			DynamicObject dynamicObject = dynamicObjects.get(0);
			String modeltype = dynamicObject.getString(MODELTYPE);
			
			if(StringUtils.isBlank(modeltype) || ! MODELTYPE_LISTS.contains(modeltype)) {
				return null;
			}
			
			List<String> formIds = new ArrayList<String>(10);
			String id = dynamicObject.getString(KEY_ID);
			String inheritpath = dynamicObject.getString("inheritpath");
			formIds.add(id);
			if(StringUtils.isNotBlank(inheritpath)) {
				String[] inheritpathArray= inheritpath.split(",");
				for(String topformId : inheritpathArray){
					if(StringUtils.isNotBlank(topformId) && StringUtils.isNotBlank(topformId.trim())) {
						formIds.add(topformId);
					}
				}
			}
			return  formIds;
		} 
		return null;
	}
	
	
	/**
	 * Finds forms whose inheritpath contains formId with a "%formId%" like filter, so matching is
	 * by substring. Forms with a model type outside MODELTYPE_LISTS are dropped, and a blank id or
	 * no match returns an empty list.
	 */
	private List<Object> getSubPageInfo(String formId) {
		if(StringUtils.isBlank(formId)) {
			return new ArrayList<Object>(10);
		}
		String text = String.format("%s%s%s", "%", formId, "%");
		QFilter q = new QFilter("inheritpath", "like", text);
		QFilter[] filters= { q };
		List<DynamicObject> dynamicObjects = loadFromCache("bos_formmeta", "modeltype,inheritpath", filters);
		if(dynamicObjects.size() > 0) {
			List<Object> formIds =  new ArrayList<Object>(dynamicObjects.size());
			for(DynamicObject dynamicObject : dynamicObjects) {
				String modeltype = dynamicObject.getString(MODELTYPE);
				if(StringUtils.isEmpty(modeltype) || !MODELTYPE_LISTS.contains(modeltype)) {
					continue;
				}
				String id = dynamicObject.getString(KEY_ID);
				formIds.add(id);
			}
			return formIds;
		}
		return  new ArrayList<Object>(10);
	}
	
	/**
	 * Depth-first walk over bos_formmeta rows with parentid = formId, enabled = "1" and type =
	 * "2". Each child is followed by its own descendants; a blank id returns an empty list.
	 */
	private List<String> getAllChildrenPages(String formId) {
		List<String> formIds = new ArrayList<String>(10);
		if(StringUtils.isNotBlank(formId)) {
			QFilter[] qFilters = new QFilter[3];
			qFilters[0] = new QFilter("parentid", "=", formId);
			qFilters[1] = new QFilter("enabled", "=", "1");
			qFilters[2] = new QFilter("type", "=", "2");

			List<DynamicObject> dynamicObjects = loadFromCache("bos_formmeta", "id,name,number,modeltype", qFilters);	
			if(CollectionUtils.isNotEmpty(dynamicObjects)) {
				for(DynamicObject dynamicObject : dynamicObjects) {
					String selectFormId = dynamicObject.getString(KEY_ID);
					formIds.add(selectFormId);
					formIds.addAll(this.getAllChildrenPages(selectFormId));
				}
			}
		}
		return formIds;
	}
	
	@Override
	public ApiResult saveDynPlugin(DynPlugin dynPlugin) {
		// Validation runs in save mode before anything is read or written.
		boolean isSave = true;//新增
		Tuple<Boolean, String> validator = dynPlugin.validator(isSave);
		ApiResult apiResult = validator.item1?ApiResult.success(null):ApiResult.error(ERRORCODE,validator.item2,null);
		if(!apiResult.isStatus()) {
            return apiResult;
        }

		
		//验证事件是否在可选配置范围内
		Method method = FormDynamicProxyPluginFactory.getEventmethod(dynPlugin.getInterfacetype(),
				dynPlugin.getClient(), dynPlugin.getEventmethod());

		// The event method "ALL" skips the check that the event exists for the interface type and
		// client.
		if(!dynPlugin.getEventmethod().equals("ALL") && method == null) {
			return ApiResult.error(ERRORCODE,ResManager.loadKDString("事件不在可选范围内。", "DynamicPluginServiceImpl_0",BOS_MSERVICE_FORM), null);
		}
		// If a definition of the current ISV matches the id, class name, event and client, the
		// save becomes an update of the first match.
		List<Object> objs = loadDynPluginID(dynPlugin);
		if(!objs.isEmpty()) {
			dynPlugin.setFid(((Number) objs.get(0)).longValue());
			return this.updateDynPlugin(dynPlugin);
		}
		
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(FORMID_DYNPLUGIN);
		DynamicObject obj = new DynamicObject(mainType);
		// A fresh object goes through the save branch of the converter, which sets role, interface
		// type, event, client, enable and ISV.
		dynPluginConvertToDynamicObject(obj, dynPlugin, isSave);
		saveOrUpdate(apiResult, obj);
		if(apiResult.isStatus()) {
			// apiResult's data holds the saved id, set in place by saveOrUpdate.
			DynamicPluginDesignMeta.clearCacheById(apiResult.getData());
		}
		return apiResult;
	}
	
	@Override
	public ApiResult updateDynPlugin(DynPlugin dynPlugin) {
		boolean isSave = false;
		Tuple<Boolean, String> validator = dynPlugin.validator(isSave);
		ApiResult apiResult = validator.item1?ApiResult.success(null):ApiResult.error(ERRORCODE,validator.item2,null);
		if(!apiResult.isStatus()) {
			return apiResult;
		}
		
		// Loads by the given fid, which saveDynPlugin sets when redirecting here.
		List<DynamicObject> objs = this.loadDynamicObject(FORMID_DYNPLUGIN, Collections.singletonList(dynPlugin.getFid()));
		if(objs.isEmpty()) {
			return ApiResult.error(ERRORCODE,ResManager.loadKDString("数据不存在，请先添加动态插件定义数据。", "DynamicPluginServiceImpl_2",BOS_MSERVICE_FORM), null);
		}
		
		DynamicObject obj = objs.get(0);
		String currentIsv = ISVService.getISVInfo().getId();
		String isv = obj.getString(KEY_DYNPLUGIN_ISV);
		// The stored event method and interface type overwrite the request's values, so an update
		// cannot change them, and number_pk is rebuilt from the stored event.
		dynPlugin.setEventmethod(obj.getString(KEY_DYNPLUGIN_EVENTMETHOD));
		dynPlugin.setInterfacetype(obj.getString(KEY_DYNPLUGIN_INTERFACETYPE));
		// Records of another developer are rejected before any field is changed.
		if(!currentIsv.equals(isv)) {
			return ApiResult.error(ERRORCODE,ResManager.loadKDString("请勿操作非本开发商的动态插件定义数据。", "DynamicPluginServiceImpl_3",BOS_MSERVICE_FORM), null);
		}
		dynPluginConvertToDynamicObject(obj, dynPlugin, isSave);
		saveOrUpdate(apiResult, obj);
		if(apiResult.isStatus()) {
			DynamicPluginDesignMeta.clearCacheById(apiResult.getData());
		}
		return apiResult;
	}

	/**
	 * Copies request fields onto a definition object. Only on save does it set role, interface
	 * type, event method, name, enable, ISV and client. On both paths it sets class name, code
	 * type, bizapp, description, a generated id when missing, and number_pk.
	 */
	private void dynPluginConvertToDynamicObject(DynamicObject obj, DynPlugin dynPlugin, boolean isSave) {
		MainEntityType mainType = (MainEntityType) obj.getDataEntityType();
		IDataEntityProperty role = mainType.findProperty(KEY_DYNPLUGIN_ROLE);
		IDataEntityProperty interfacetype = mainType.findProperty(KEY_DYNPLUGIN_INTERFACETYPE);
		IDataEntityProperty client = mainType.findProperty(KEY_DYNPLUGINBIND_CLIENT);
		IDataEntityProperty eventmethod = mainType.findProperty(KEY_DYNPLUGIN_EVENTMETHOD);
		IDataEntityProperty name = mainType.findProperty(KEY_DYNPLUGIN_NAME);
		IDataEntityProperty numberProp = mainType.findProperty(KEY_DYNPLUGIN_NUMBERPK);
		IDataEntityProperty classname = mainType.findProperty(KEY_DYNPLUGIN_NUMBER);
		IDataEntityProperty codeType = mainType.findProperty(KEY_DYNPLUGIN_CODETYPE);
		IDataEntityProperty bizapp = mainType.findProperty(KEY_DYNPLUGIN_BIZAPP);
		IDataEntityProperty plugindescProp = mainType.findProperty(KEY_DYNPLUGIN_PLUGINDESC);
		IDataEntityProperty isv = mainType.findProperty(KEY_DYNPLUGIN_ISV);
		IDataEntityProperty enable = mainType.findProperty(KEY_DYNPLUGIN_ENABLE);		
		
		String eventmethodStr = dynPlugin.getEventmethod();
		if (isSave) {
			String interfacetypeStr = dynPlugin.getInterfacetype();

			String clientStr = dynPlugin.getClient();
			String roleStr = LAYOUT_ROLE;
			
			String currentIsv = ISVService.getISVInfo().getId();
			// The role is ENTITY_ROLE for operation plugins ("4") and LAYOUT_ROLE for everything
			// else.
			if(OPERATE_PLUGIN.equals(interfacetypeStr)) {
				roleStr = ENTITY_ROLE;
			}
			role.setValueFast( obj, roleStr);
			interfacetype.setValueFast(obj, interfacetypeStr);
			eventmethod.setValueFast(obj, eventmethodStr);
			name.setValueFast(obj, eventmethodStr);
			enable.setValueFast(obj, "1");
			isv.setValueFast(obj, currentIsv);	
			client.setValueFast(obj, clientStr);			
		}

		String className = dynPlugin.getClassName();
		
		String codeType_str = dynPlugin.getCodeType();
		String bizapp_str = dynPlugin.getBizapp();
		
		// Java plugins always store an empty bizapp, whatever the request gave.
		if(CODETYPE_JAVA.equals(codeType_str)) {
			bizapp_str = "";
		}
		
		if(StringUtils.isNotEmpty(dynPlugin.getPlugindesc())) {
			Map<String, String> codeContext = new HashMap<String, String>(1);
			codeContext.put(KEY_TEXT, dynPlugin.getPlugindesc());
			// A description "hello" is stored as {"text":"hello"}.
			String plugindesc = SerializationUtils.toJsonString(codeContext);
			plugindescProp.setValueFast(obj, plugindesc);
		}
		
		if (StringUtils.isNotEmpty(className)) {
			classname.setValueFast(obj, className);
		}
		
		if (StringUtils.isNotEmpty(codeType_str)) {
			codeType.setValueFast(obj, codeType_str);
		}
		bizapp.setValueFast(obj, bizapp_str);
		
		// A missing or zero primary key gets a newly generated long id before number_pk is built,
		// so the key can include it.
		long id = obj.getPkValue() == null ? 0 : (long) obj.getPkValue();
		if (id == 0) {
			id = ID.genLongId();
			obj.set(KEY_ID, id);
		}
		// className must be non-null here; "a/b/MyPlugin.ts" with event "click" and id 123 gives
		// number_pk "MyPlugin_click_123".
		className = getNumberByClassName(className.trim());
		numberProp.setValueFast(obj, className + "_" + eventmethodStr +"_" + id);
	}

	/**
	 * Saves the object and writes its id into apiResult's data in place; callers test apiResult
	 * after this call.
	 */
	private static void saveOrUpdate(ApiResult apiResult, DynamicObject obj) {
		BusinessDataWriter.save(obj.getDataEntityType(), new DynamicObject[] {obj});
		Object id = obj.get(KEY_ID);
		if (id != null) {
			apiResult.setData(id);
		} else {
            ApiResult.error(ERRORCODE,ResManager.loadKDString("保存或更新数据失败。", "DynamicPluginServiceImpl_4",BOS_MSERVICE_FORM), null);
		}
	}
	
	@Override
	public ApiResult saveDynPluginBind(DynPluginBind dynPluginBind) {
		ApiResult apiResult = ApiResult.success(null);
		// The referenced definition must exist and belong to the current ISV.
		List<Object> objs = loadDynPluginIDByPkId(dynPluginBind.getDynpluginId());
		if(objs.isEmpty()) {
			return ApiResult.error(ERRORCODE,ResManager.loadKDString("动态插件定义数据不存在，请先添加。", "DynamicPluginServiceImpl_6",BOS_MSERVICE_FORM), null);
		}
		// A binding matching the id, definition, form and operation key turns the save into an
		// update, which runs its own validation; validation below covers only new bindings.
		objs = loadDynPluginBindID(dynPluginBind);
		if(!objs.isEmpty()) {
			dynPluginBind.setFid(((Number) objs.get(0)).longValue());
			return this.updateDynPluginBind(dynPluginBind);
		}
		boolean isSave = true;
		Tuple<Boolean, String> validator = dynPluginBind.validator(isSave);
		apiResult = validator.item1?ApiResult.success(null):ApiResult.error(ERRORCODE,validator.item2,null);
        if(!apiResult.isStatus()) {
            return apiResult;
        }
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(FORMID_DYNPLUGINBIND);
		DynamicObject obj = new DynamicObject(mainType);
		dynPluginBindConvertToDynamicObject(obj, dynPluginBind, isSave);
		saveOrUpdate(apiResult, obj);
		if(apiResult.isStatus()) {
			// Clears the design cache for the new binding's id.
			DynamicPluginBindDesignMeta.clearCacheByBindId(apiResult.getData());
		}
		return apiResult;
	}
	
	@Override
	public ApiResult updateDynPluginBind(DynPluginBind dynPluginbind) {
		boolean isSave = false;
		Tuple<Boolean, String> validator = dynPluginbind.validator(isSave);
		ApiResult apiResult = validator.item1?ApiResult.success(null):ApiResult.error(ERRORCODE,validator.item2,null);
        if(!apiResult.isStatus()) {
            return apiResult;
        }
		// The definition is loaded without an ISV filter; its owner is checked explicitly next.
		List<DynamicObject> dynpluginObj = this.loadDynamicObject(FORMID_DYNPLUGIN, Collections.singletonList(dynPluginbind.getDynpluginId()));
		if(dynpluginObj.isEmpty()) {
			return ApiResult.error(ERRORCODE,ResManager.loadKDString("数据不存在，请先添加动态插件定义数据。", "DynamicPluginServiceImpl_7",BOS_MSERVICE_FORM), null);
		}
		// As on save, the bind must point to a definition owned by the current developer.
		if(!ISVService.getISVInfo().getId().equals(dynpluginObj.get(0).getString(KEY_DYNPLUGIN_ISV))) {
			return ApiResult.error(ERRORCODE,ResManager.loadKDString("请勿操作非本开发商的动态插件定义数据。", "DynamicPluginServiceImpl_9",BOS_MSERVICE_FORM), null);
		}
		
		List<DynamicObject> dynpluginBindObjs = this.loadDynamicObject(FORMID_DYNPLUGINBIND, Collections.singletonList(dynPluginbind.getFid()));
		if(dynpluginBindObjs.isEmpty()) {
			return ApiResult.error(ERRORCODE,ResManager.loadKDString("数据不存在，请先添加动态插件注册数据。", "DynamicPluginServiceImpl_8",BOS_MSERVICE_FORM), null);
		}
		DynamicObject dynpluginBind = dynpluginBindObjs.get(0);
		
		String currentIsv = ISVService.getISVInfo().getId();		
		// The binding itself must also belong to the current developer.
		String isv = dynpluginBind.getString(KEY_DYNPLUGIN_ISV);
		if(!currentIsv.equals(isv)) {
			return ApiResult.error(ERRORCODE,ResManager.loadKDString("请勿操作非本开发商的动态插件定义数据。", "DynamicPluginServiceImpl_9",BOS_MSERVICE_FORM), null);
		}
		// Update mode leaves ISV unchanged and sets enable only when the request gives one.
		dynPluginBindConvertToDynamicObject(dynpluginBind, dynPluginbind, isSave);
		
		List<Object> dynPluginBindIds = new ArrayList<Object>(1);
		dynPluginBindIds.add(dynPluginbind.getFid());
		// Read from the stored binding before saving, so these maps name the forms it targeted
		// before the update.
		List<Map<String, String>> beforeUpdateClearCacheInfos = this.getClearCacheInfosByDynPluginBindIds(dynPluginBindIds);
		saveOrUpdate(apiResult, dynpluginBind);
		// Read again after saving, so these name the forms targeted now; clearing both covers a
		// binding moved to another form.
		List<Map<String, String>> afterUpdateClearCacheInfos = this.getClearCacheInfosByDynPluginBindIds(dynPluginBindIds);
		
		if(apiResult.isStatus()) {
			if(beforeUpdateClearCacheInfos != null) {
				DynamicPluginBindDesignMeta.clearCacheInfos(beforeUpdateClearCacheInfos);
			}
			if(afterUpdateClearCacheInfos != null) {
				DynamicPluginBindDesignMeta.clearCacheInfos(afterUpdateClearCacheInfos);
			}
		}
		return apiResult;
	}

	@Override
	public ApiResult enableDynPluginBind(long dynPluginbindId, boolean enable) {
		ApiResult apiResult = ApiResult.success(null);
		List<DynamicObject> objs = this.loadDynamicObject(FORMID_DYNPLUGINBIND, Collections.singletonList(dynPluginbindId));
		if(objs.isEmpty()) {
			return ApiResult.error(ERRORCODE,ResManager.loadKDString("数据不存在，请先添加动态插件注册数据。", "DynamicPluginServiceImpl_10",BOS_MSERVICE_FORM), null);
		}
		DynamicObject obj = objs.get(0);
		String currentIsv = ISVService.getISVInfo().getId();
		String isv = obj.getString(KEY_DYNPLUGIN_ISV);
		if(!currentIsv.equals(isv)) {
			return ApiResult.error(ERRORCODE,ResManager.loadKDString("请勿操作非本开发商的动态插件定义数据。", "DynamicPluginServiceImpl_11",BOS_MSERVICE_FORM), null);
		}
	
		MainEntityType mainType = (MainEntityType) obj.getDataEntityType();
		IDataEntityProperty enableProp = mainType.findProperty(KEY_ENABLE);
		// Only the enable field changes; the loaded binding is saved back as is.
		enableProp.setValueFast(obj, (enable?"1":"2"));
		saveOrUpdate(apiResult, obj);
		if(apiResult.isStatus()) {
			DynamicPluginBindDesignMeta.clearCacheByBindId(apiResult.getData());
		}
		return apiResult;
	}

	/**
	 * Copies request fields onto a binding object. Empty request fields leave stored values
	 * unchanged, and a missing id is generated first. number is rebuilt as
	 * formnumber_classname_eventmethod_id when both the definition and the form are found. On
	 * save, enable defaults to "1" and ISV is set.
	 */
	private void dynPluginBindConvertToDynamicObject(DynamicObject obj, DynPluginBind dynPluginBind, boolean isSave) {
		long dynpluginId = dynPluginBind.getDynpluginId();
		String objecttype = dynPluginBind.getObjecttype();
		String currentIsv = ISVService.getISVInfo().getId();		
		
		MainEntityType mainType = (MainEntityType) obj.getDataEntityType();
		IDataEntityProperty dynpluginProp = mainType.findProperty(KEY_DYNPLUGINBIND_DYNPLUGIN);
		IDataEntityProperty objecttypeProp = mainType.findProperty(KEY_DYNPLUGINBIND_OBJECTTYPE);
		IDataEntityProperty operationkeyProp = mainType.findProperty(KEY_DYNPLUGINBIND_OPERATIONKEY);
		IDataEntityProperty runconditionProp = mainType.findProperty(KEY_DYNPLUGINBIND_RUNCONDITION);
		IDataEntityProperty isvProp = mainType.findProperty(KEY_DYNPLUGIN_ISV);
		IDataEntityProperty enableProp = mainType.findProperty(KEY_ENABLE);
		IDataEntityProperty numberProp = mainType.findProperty(NUMBER);
		
		if(StringUtils.isNotEmpty(objecttype)) {
			objecttypeProp.setValueFast(obj, objecttype);
		}

		if(StringUtils.isNotEmpty(dynPluginBind.getOperationkey())) {
			operationkeyProp.setValueFast(obj,  dynPluginBind.getOperationkey());
		}
		if(StringUtils.isNotEmpty(dynPluginBind.getRuncondition())) {
			runconditionProp.setValueFast(obj, dynPluginBind.getRuncondition());
			// The _tag copy is the field plugin lookups read as the run condition.
			mainType.findProperty(KEY_DYNPLUGINBIND_RUNCONDITION + "_tag").setValueFast(obj, dynPluginBind.getRuncondition());
		}
		
		if(StringUtils.isNotEmpty(dynPluginBind.getEnable())) {
			enableProp.setValueFast(obj, dynPluginBind.getEnable());
		}
		
		long id = obj.getPkValue() == null ? 0 : (long) obj.getPkValue();
		if (id == 0) {
			id = ID.genLongId();
			obj.set(KEY_ID, id);
		}

		if(dynpluginId != 0){
			dynpluginProp.setValueFast(obj, dynpluginId);
			DynPlugin dynPluginTemp = new DynPlugin();
			dynPluginTemp.setFid(dynpluginId);
			// loadDynPlugin filters by the current ISV, so a definition of another developer
			// leaves number unchanged.
			List<DynamicObject> dynamicObjects = this.loadDynPlugin(dynPluginTemp);
			
			if(!CollectionUtils.isEmpty(dynamicObjects) && StringUtils.isNotEmpty(objecttype)) {
				DynamicObject dynplugin = dynamicObjects.get(0);
				Object eventmethod = dynplugin.get(KEY_DYNPLUGIN_EVENTMETHOD);
				String classname = dynplugin.get(KEY_DYNPLUGIN_NUMBER) == null ? "" : (String) dynplugin.get(KEY_DYNPLUGIN_NUMBER);
				classname = getNumberByClassName(classname);
				List<Object> formIds = new ArrayList<Object>(1);
				formIds.add(objecttype);
				List<DynamicObject> formmetas = this.loadDynamicObject("bos_formmeta", formIds);
				if(!CollectionUtils.isEmpty(formmetas)) {
					Object formnumber =  formmetas.get(0).get(NUMBER);
		            // Form "bd_x", class "kd.demo.P", event "click" and id 9 give
		            // "bd_x_P_click_9".
		            numberProp.setValueFast(obj, formnumber + "_" + classname+ "_" + eventmethod +"_" + id);
				}
			}
		}
		
		// A new binding is enabled unless the request says otherwise.
		if (isSave) {
			if(StringUtils.isNotEmpty(dynPluginBind.getEnable())) {
				enableProp.setValueFast(obj, dynPluginBind.getEnable());
			} else {
				enableProp.setValueFast(obj, "1");
			}
			isvProp.setValueFast(obj, currentIsv);			
		}
	}

	@Override
    public ApiResult deleteDynPlugin(long dynPluginId) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, "deleteDynPlugin");
		try {
	        ApiResult apiResult = ApiResult.success(null);
	        if (dynPluginId == 0) {
	            return ApiResult.error(ERRORCODE, ResManager.loadKDString("参数不能为空", "DynamicPluginServiceImpl_5",BOS_MSERVICE_FORM), null);
	        }
	        
			ISVService.getISVInfo().getId();
	        

	        // Empty when the id is absent or owned by another developer; both cases report not
	        // found.
	        List<Object> idList = loadDynPluginIDByPkId(dynPluginId);	        
	        if (CollectionUtils.isEmpty(idList)) {
	        	 return ApiResult.error(ERRORCODE, ResManager.loadKDString("未找到数据，数据不存在。", "DynamicPluginServiceImpl_12", BOS_MSERVICE_FORM), null);
	        }
	        
	        DynPluginBind dynPluginBind = new DynPluginBind();
	        dynPluginBind.setDynpluginId(dynPluginId);
	        // Binds are found with the current ISV filter; any match blocks the delete and its
	        // count goes into the message.
	        List<DynamicObject> dynamicObjects = this.loadDynPluginBind(null, dynPluginBind);
	        if(!CollectionUtils.isEmpty(dynamicObjects)) {
	        	return ApiResult.error(ERRORCODE, String.format(ResManager.loadKDString("已关联%1$s条动态插件注册数据，请先删除动态插件注册数据。", "DynamicPluginServiceImpl_13",BOS_MSERVICE_FORM), dynamicObjects.size()), null);
	        }

	        // Gathered before the delete because it reads stored bindings.
	        List<Map<String, String>> clearCacheInfosByDynPluginIds = this.getClearCacheInfosByDynPluginIds(idList);
			BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(FORMID_DYNPLUGIN), idList.toArray());

			if(apiResult.isStatus()) {
				DynamicPluginBindDesignMeta.clearCacheInfos(clearCacheInfosByDynPluginIds);
			}
	
			return apiResult;
		} finally {
		    span.close();
        }
    }
    
	@Override
    public ApiResult deleteDynPluginBind(long dynPluginBindId) {
		EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, "deleteDynPluginBind");
		try {
	        ApiResult apiResult = ApiResult.success(null);
	        if (dynPluginBindId == 0) {
	            return ApiResult.error(ERRORCODE, ResManager.loadKDString("参数不能为空", "DynamicPluginServiceImpl_5",BOS_MSERVICE_FORM), null);
	        }
	        DynPluginBind dynPluginbind = new DynPluginBind();
	        dynPluginbind.setFid(dynPluginBindId);
	        // The lookup adds the current ISV filter, so another developer's binding reports not
	        // found.
	        List<Object> idList = this.loadDynPluginBindID(dynPluginbind);
	        
	        if (CollectionUtils.isEmpty(idList)) {
	        	 return ApiResult.error(ERRORCODE, ResManager.loadKDString("未找到数据，数据不存在。", "DynamicPluginServiceImpl_12", BOS_MSERVICE_FORM), null);
	        }
	        
	        // Must run before the delete, since it loads the binding to find its forms.
	        List<Map<String, String>> clearCacheInfosByDynPluginBindIds = this.getClearCacheInfosByDynPluginBindIds(idList);
			BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(FORMID_DYNPLUGINBIND), idList.toArray());
			if(apiResult.isStatus()) {
				DynamicPluginBindDesignMeta.clearCacheInfos(clearCacheInfosByDynPluginBindIds);
			}
			return apiResult;
		} finally {
		    span.close();
        }
    }
	
	/**
	 * Reduces a path or qualified name to its last segment, after stripping a trailing ".ts".
	 * "a/b/C.ts" becomes "a/b/C", then "C"; "kd.bos.Foo" becomes "Foo". A blank input returns "".
	 */
	public static String getNumberByClassName(String className) {
		if (StringUtils.isNotBlank(className)) {
			if (className.endsWith(".ts")) {
				className = className.substring(0, className.lastIndexOf(".ts"));
			}
			if (className.lastIndexOf("/") != -1) {
				className = className.substring(className.lastIndexOf("/") + 1);
			}
			if (className.lastIndexOf(".") != -1) {
				className = className.substring(className.lastIndexOf(".") + 1);
			}
			return className;
		} else {
			return "";
		}
	}

}
