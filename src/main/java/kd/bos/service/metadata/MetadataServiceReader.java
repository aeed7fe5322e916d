/*
 * Loads runtime metadata strings (entity and form metadata, operations, permission items, table
 * definitions, lock fields, form versions, plugin scripts) for callers, with a distributed cache
 * in front of the meta and permission databases. Most loaders read MetaCacheUtils first; on a miss
 * they query the database and write the result back. In a gray app group, queries go to a table
 * whose name carries the current group as a suffix, and fall back to the base table when nothing
 * is found. For rebuildable metadata types, a missing row triggers MetaRebuilder and then one more
 * query. Form versions are also memoised per thread through ThreadCache.
 */
package kd.bos.service.metadata;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetaRebuilder;

class MetadataServiceReader {
	private static Log log = LogFactory.getLog(MetadataServiceReader.class);
	
	/**
	 * Format used to wrap SQLException messages when they are rethrown as KDException with the sQL
	 * error code.
	 */
	private static final String ERROR_S = "Error:%s";
	
	/**
	 * Parameter names for the FNUMBER and FTYPE placeholders shared by the metadata queries.
	 */
	private static final String FNUMBER = ":FNUMBER";
	private static final String FTYPE = ":FTYPE";
	
	/**
	 * Runs on DBRoute.permission rather than the meta route used by the other queries.
	 */
	private static final String SQL_READPERMISSIONITEMS = "select fpermitemid from t_perm_functionperm where fentitytypeid = ? ";
	
	/**
	 * The number serves as both cache number and key; Entity is a rebuildable type, so a missing
	 * row triggers a rebuild before "" is returned.
	 */
	public String loadEntityMeta(String number) {
		return queryAndRebuildMeta(number,number, RuntimeMetaType.Entity, "T_META_ENTITY");
	}

	/**
	 * Batch form of entity-type lookup. The cache list is index-aligned with numbers; misses are
	 * queried together, and numbers still without data are rebuilt one by one and queried again.
	 * Example: numbers [a,b,c] with cache [x,null,null] queries b and c; if c has no row, c is
	 * rebuilt and re-queried, and if it is still absent it maps to "" in the result.
	 */
	Map<String, String> loadEntityMetas(String[] numbers) {
		List<String> noCacheNumberList = new ArrayList<>();
		Map<String,String> map= new HashMap<>(numbers.length);
		List<String> list=MetaCacheUtils.getEntityDistributeCache(numbers);
		for(int i=0;i<numbers.length;i++) {
			// An empty cache list means every number is a miss; the size check keeps list.get(i)
			// from going out of bounds.
			if( list.size()==0 || list.get(i)==null ) {
				noCacheNumberList.add(numbers[i]);
			}else {
				map.put(numbers[i], list.get(i));
			}
		}
		if(noCacheNumberList.size()>0) {
			Map<String,String> noCacheEntityTypes=doQueryEntityTypeDatas(noCacheNumberList.toArray(new String[0]) );
			List<String> rebuildNumberList= new ArrayList<>();
			for(Entry<String,String> entry : noCacheEntityTypes.entrySet()) {
				String number= entry.getKey();
				// doQueryEntityTypeDatas pre-fills every requested number with null, so null here
				// means no row was found.
				if(entry.getValue()==null  ){
					rebuildRuntimeMeta(number);
					rebuildNumberList.add(number);
				}
			}
			Map<String,String> entityTypeMap=new HashMap<>(16);
			if(rebuildNumberList.size()>0) {
			    Map<String,String> rebuildEntityTypes = doQueryEntityTypeDatas(rebuildNumberList.toArray(new String[0]));
			    // The rebuilt query also returns every requested key, so numbers that are still
			    // missing are overwritten with null again.
			    noCacheEntityTypes.putAll(rebuildEntityTypes);
			}
			for(Entry<String,String> entry : noCacheEntityTypes.entrySet()) {
				// setValue on an entry does not change the map's structure, so it is allowed
				// during iteration.
				if (StringUtils.isNotBlank(entry.getValue()))
				    entityTypeMap.put(entry.getKey(), entry.getValue());
				else entry.setValue("");
			}
			// Only non-blank values are cached, so numbers that came back empty are queried and
			// rebuilt again on the next call.
			MetaCacheUtils.putEntityDistributeCache(entityTypeMap);
			map.putAll(noCacheEntityTypes);
		}
		return map;
	}
	
	/**
	 * Keyed by operKey through queryAndPutMetaCache, so there is no rebuild, and a missing row is
	 * cached as "" and reused.
	 */
	public String loadEntityOperationMeta(String number, String operKey) {
		return queryEntityMetaCache(number, operKey,RuntimeMetaType.Operate);
	}
	
	/**
	 * Not cached. The gray table is tried first, and the base table is tried only when the gray
	 * query returns no rows.
	 */
	public List<String> loadEntityAllOperationMeta(String number) {
		List<String> vals = doQueryMetas(number,RuntimeMetaType.Operate,getGrayTableName("T_META_ENTITY"));
		if(vals.isEmpty() && isGrayGroup()) {
			vals = doQueryMetas(number,RuntimeMetaType.Operate,"T_META_ENTITY");
		}
		return vals;
	}

	/**
	 * Groups operation keys by entity number in a single IN query. Numbers with no operation rows
	 * are absent from the result rather than mapped to empty lists.
	 */
	public Map<String, List<String>> getDataEntityOperationKeys(Collection<String> nums) {
		if(nums == null || nums.isEmpty()) {
			return Collections.emptyMap();
		}
		SqlBuilder builder = new SqlBuilder();
		builder.append("select FKEY,FNUMBER from T_META_ENTITY where FTYPE = ?",
				new Object[] {new SqlParameter(FTYPE, Types.SMALLINT, RuntimeMetaType.Operate.getValue())});
		builder.append(" and ").appendIn("FNUMBER", nums.toArray());
		ResultSetHandler<Map<String, List<String>>> callBackHanlder = rs -> {
			Map<String, List<String>> result = new HashMap<>(10);
			try {
				while (rs.next()) {
					String opkey = rs.getString(1);
					String num = rs.getString(2);
					// The first row for a number creates its list; later rows append to it.
					if(result.get(num)==null) {
						result.put(num, new ArrayList<>(10));
					}
					result.get(num).add(opkey);
				}
				return result;
			}catch(SQLException e) {
				throw new KDException(e,BosErrorCode.sQL,String.format(ERROR_S, e.getMessage()));
			}
		};
		return DB.query(DBRoute.meta, builder,callBackHanlder);	
	}

	/**
	 * The cache holds the list as JSON. A blank cache value causes a query of the gray-or-base
	 * table chosen by getGrayTableName, with no fallback to the base table.
	 */
	public List<String> loadEntityNetCtrlOperationMeta(String number)
	{
		String val = MetaCacheUtils.getDistributeCache(number, "netCtrl",RuntimeMetaType.NetCtrlOperate.getValue());
	    List<String> netCtrlOperationMeta = null;
		if (StringUtils.isBlank(val)) {
			netCtrlOperationMeta = doQueryMetas(number,RuntimeMetaType.NetCtrlOperate,getGrayTableName("T_META_ENTITY"));
			val = SerializationUtils.toJsonString(netCtrlOperationMeta);
			MetaCacheUtils.putDistributeCache(number, "netCtrl",RuntimeMetaType.NetCtrlOperate.getValue(), val);
		}
		else{
		    // Deserialised into a raw List, so element types depend on what SerializationUtils
		    // produces.
		    netCtrlOperationMeta = SerializationUtils.fromJsonString(val, List.class);
		}

		return netCtrlOperationMeta;
	}

	/**
	 * Goes through queryAndRebuildMeta, which caches under the number as key; this method also
	 * caches the same value under the "principalRelation" key.
	 */
	public String loadEntityPrincipalRelationMeta(String number)
	{
	    String principalRelation = MetaCacheUtils.getDistributeCache(number, "principalRelation",  RuntimeMetaType.PrincipalRelation.getValue());
		if (StringUtils.isBlank(principalRelation)) {
			principalRelation = loadEntityRuntimeMeta(number, RuntimeMetaType.PrincipalRelation.getValue(), number);
			MetaCacheUtils.putDistributeCache(number, "principalRelation", RuntimeMetaType.PrincipalRelation.getValue(), principalRelation);
		}

		return principalRelation;
	}
	
	/**
	 * The cache holds the ids joined by commas. Any non-null cached value, even an empty one, is
	 * used as is, so an entity with no permission items is not re-queried.
	 */
	public Set<String> loadPermissionItems(String number) {
		Set<String> permItemIds = new HashSet<>();

		String val = MetaCacheUtils.getDistributeCache(number, null, RuntimeMetaType.PermissionItems.getValue());

		if (val != null) {
			String[] itemIds = StringUtils.split(val, ",");
			for (String itemId : itemIds) {
				if (StringUtils.isNotBlank(itemId)) {
					permItemIds.add(itemId);
				}
			}
		} else {
			SqlParameter[] parameters = new SqlParameter[1];
			// Bound to the single ? in SQL_READPERMISSIONITEMS.
			parameters[0] = new SqlParameter(":FEntityTypeId", Types.VARCHAR, number);
			ResultSetHandler<Set<String>> action = rs -> {
				Set<String> itemIds = new HashSet<>();
				while (rs.next()) {
					String itemId = rs.getString("fpermitemid");
					if (StringUtils.isNotBlank(itemId)) {
						itemIds.add(itemId);
					}
				}

				return itemIds;
			};
			permItemIds = DB.query(DBRoute.permission, SQL_READPERMISSIONITEMS, parameters, action);
			// The join is the inverse of the split above, so the cached string rebuilds the same
			// set.
			val = StringUtils.join(permItemIds.toArray(), ",");
			MetaCacheUtils.putDistributeCache(number, null, RuntimeMetaType.PermissionItems.getValue(), val);
		}

		return permItemIds;
	}
	
	/**
	 * Returns TableDefine JSON for an entity number and entity key. On a miss, the candidate table
	 * ids are read and TableUseRecord.getTableIdByHistory chooses one. Only a non-null choice is
	 * cached; otherwise null is returned and the next call queries again.
	 */
	public String loadTableDefine(String entityNumber, String entityKey) {
		String val = MetaCacheUtils.getDistributeCache(entityNumber, entityKey, RuntimeMetaType.TableDefine.getValue());

		if (val == null) {
			SqlParameter[] parameters = new SqlParameter[2];
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append("SELECT FId, FEntityKey, FTableId ");
			sBuilder.append("FROM T_META_EntityInfo ");
			sBuilder.append("WHERE FId = ? and FEntityKey = ? ");
			parameters[0] = new SqlParameter(":FId", Types.VARCHAR, entityNumber);
			parameters[1] = new SqlParameter(":FEntityKey", Types.VARCHAR, entityKey);
			ResultSetHandler<List<Long>> action = rs -> {
				List<Long> list = new ArrayList<>(1);
				while (rs.next()) {
					Long id = rs.getLong("FTableId");
					// JDBC getLong yields 0 for SQL NULL, so this check drops both null and zero
					// table ids.
					if (id != null && Long.compare(0L, id) != 0) {
						list.add(id);
					}
				}

				return list;
			};

			List<Long> tableIds = DB.query(DBRoute.meta, sBuilder.toString(), parameters, action);

			Long tableId = TableUseRecord.getTableIdByHistory(entityNumber, entityKey, tableIds);

			if (tableId != null) {
				TableDefine tableDefine = new TableDefine();
				tableDefine.setEntityNumber(entityNumber);
				tableDefine.setEntityKey(entityKey);
				tableDefine.setTableId(tableId);
				val = SerializationUtils.toJsonString(tableDefine);
				MetaCacheUtils.putDistributeCache(entityNumber, entityKey, RuntimeMetaType.TableDefine.getValue(), val);
			}
		}

		return val;
	}

	/**
	 * Reverse lookup from a table id, not cached. Only the first matching row is used, and null is
	 * returned when there is none.
	 */
	public String loadTableDefine(Long tableId) {

		SqlParameter[] parameters = new SqlParameter[1];
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("SELECT FId, FEntityKey, FTableId ");
		sBuilder.append("FROM T_META_EntityInfo ");
		sBuilder.append("WHERE FTableId = ? ");
		parameters[0] = new SqlParameter(":FTableId", Types.BIGINT, tableId);
		ResultSetHandler<TableDefine> action = rs -> {
			TableDefine found = null;
			if (rs.next()) {
				found = new TableDefine();
				found.setEntityNumber(rs.getString("FId"));
				found.setEntityKey(rs.getString("FEntityKey"));
				found.setTableId(tableId);
			}
			return found;
		};
		TableDefine tableDefine = DB.query(DBRoute.meta, sBuilder.toString(), parameters, action);
		if (tableDefine == null) return null;
		else return SerializationUtils.toJsonString(tableDefine);
	}

	/**
	 * Same cache-then-query path as operation metadata, with the BaseDataFieldFilter type.
	 */
	public String loadBaseDataFieldFilterMeta(String number, String operKey) {
		return queryEntityMetaCache(number, operKey, RuntimeMetaType.BaseDataFieldFilter);
	}
	
	/**
	 * The int is mapped through RuntimeMetaType.valueOf; whether the type triggers a rebuild
	 * depends on isRebuildType.
	 */
	public String loadEntityRuntimeMeta(String entityNumber, int entityMetaType, String key) {
		return queryAndRebuildMeta(entityNumber, key, RuntimeMetaType.valueOf(entityMetaType), "T_META_ENTITY");	
	}
	
	/**
	 * Reads from T_META_FORM; Config is rebuildable, so a missing form config triggers a rebuild.
	 */
	public String loadFormConfig(String number) {
		return queryAndRebuildMeta(number, number, RuntimeMetaType.Config, "T_META_FORM");
	}

	/**
	 * Cache-only read with type value 0 and the entity type id as both number and key; the
	 * database is never queried here.
	 */
	public String loadDataEntityTypeMeta(String dbId, String entityTypeId) {
		return MetaCacheUtils.getDistributeCache(entityTypeId,entityTypeId,0);
	}

	/**
	 * Maps entity ids to app ids; ids with no row are absent from the map. The outer catch also
	 * wraps the inner KDException, adding the SQL text to the message.
	 */
	Map<String, String> getAppNumberByEntityNumbers(List<Object> entityNumbers) {
		if (entityNumbers.isEmpty()) {
			return new HashMap<>(0);
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append("select FID, FAPPID from t_meta_mainentityinfo  where ", new Object[0])
				.appendIn("FID", entityNumbers);
		
		try {
			return DB.query(DBRoute.meta, sql, rs -> {
				Map<String, String> map = new HashMap<>(16);
				try {
					while (rs.next()) {
						String id = rs.getString(1);
						String appid = rs.getString(2);
						map.put(id, appid);
					}
					return map;
				} catch (SQLException e) {
					throw new KDException(e, BosErrorCode.sQL,
							String.format(ERROR_S, e.getMessage()));
				}

			});
		} catch (Exception e) {
			String msg=String.format("error:%s; sql:%s",e.getMessage(),sql);
			throw new KDException(e,BosErrorCode.sQL,msg);
		}
	}
	
	private String queryEntityMetaCache(String number, String fieldKey, RuntimeMetaType type) {
		return queryAndPutMetaCache(number,fieldKey, type, "T_META_ENTITY");
	}
	
	/**
	 * A blank cached value counts as a miss, so a cached "" is re-queried on every call. Only
	 * types accepted by isRebuildType trigger rebuildRuntimeMeta and a second query; a result
	 * still missing is stored and returned as "".
	 */
	private String queryAndRebuildMeta(String number, String key, RuntimeMetaType type, String tableName) {
		String val = MetaCacheUtils.getDistributeCache(number, key, type.getValue());
		if (StringUtils.isNotBlank(val)) {			
			return val;
		}
		
		val = queryMeta(number, key, type, tableName);
		if(val==null && isRebuildType(type, key)) {
			rebuildRuntimeMeta(number);
			val=queryMeta(number,  key, type, tableName);
		}
		
		if(val==null) {
			val="";
		}
		MetaCacheUtils.putDistributeCache(number, key, type.getValue(), val);
		return val;
	}
	
	/**
	 * Unlike queryAndRebuildMeta, only null counts as a miss here, so a cached "" is returned as
	 * the final answer.
	 */
	private String queryAndPutMetaCache(String number, String key, RuntimeMetaType type, String tableName) {
		String val = MetaCacheUtils.getDistributeCache(number, key, type.getValue());
		if (val != null) {			
			return val;
		}
		
		val = queryMeta(number, key, type, tableName);
		if (val == null ) {
			val = "";
		}
		MetaCacheUtils.putDistributeCache(number, key, type.getValue(), val);
		return val;
	}
	
	/**
	 * The gray-group table comes first; the base table is consulted only in a gray group and only
	 * when the gray table has no row.
	 */
	private String queryMeta(String number, String key, RuntimeMetaType type, String tableName) {
		String val = doQueryMetaData(number, key, type, getGrayTableName(tableName));
		if(val == null && isGrayGroup()) {
			val = doQueryMetaData(number, key, type, tableName);
		}
		return val;
	}
	
	/**
	 * An empty ctlKey drops the FKEY condition, and queryDB then returns the FDATA of the first
	 * matching row.
	 */
	private String doQueryMetaData(String number, String ctlKey, RuntimeMetaType type, String table) {
		final String sql;
		final SqlParameter[] params;
		if (StringUtils.isNotEmpty(ctlKey)) {
			sql = String.format("select FDATA from %s where FNUMBER = ? and FKEY = ? and FTYPE = ?", table);
			params = new SqlParameter[3];
			params[0] = new SqlParameter(FNUMBER, Types.VARCHAR, number);
			params[1] = new SqlParameter("FKEY", Types.VARCHAR, ctlKey);
			params[2] = new SqlParameter(FTYPE, Types.SMALLINT, type.getValue());

		} else {
			sql = String.format("select FDATA from %s where FNUMBER = ? and FTYPE = ?", table);
			params = new SqlParameter[2];
			params[0] = new SqlParameter(FNUMBER, Types.VARCHAR, number);
			params[1] = new SqlParameter(FTYPE, Types.SMALLINT, type.getValue());
		}

		return queryDB(sql, params);
	}
	
	/**
	 * One IN query for version rows of all numbers; numbers without a row are absent from the map.
	 */
	private Map<String, String> doQueryRuntimeFormMetaVersion(Collection<String> numbers){
		SqlBuilder builder = new SqlBuilder();
		builder.append("SELECT FNUMBER,FDATA FROM T_META_FORM WHERE ");
		builder.append(" FTYPE = ?", new SqlParameter[] {new SqlParameter(FTYPE, Types.SMALLINT, RuntimeMetaType.Version.getValue())});
		builder.append(" AND ").appendIn("FNUMBER", numbers.toArray());
		return DB.query(DBRoute.meta, builder, rs->{
			Map<String, String> vers = new HashMap<>(10);
			while(rs.next()) {
				vers.put(rs.getString("FNUMBER"), rs.getString("FDATA"));
			}
			return vers;
		});	
	}
	
	/**
	 * Returns every FDATA row for the number and type, possibly an empty list.
	 */
	private List<String> doQueryMetas(String number,RuntimeMetaType type,String tableName) {
		String sql = String.format("select FDATA from %s where FNUMBER = ? and FTYPE = ?", tableName);
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter(FNUMBER, Types.VARCHAR, number);
		params[1] = new SqlParameter(FTYPE, Types.SMALLINT, type.getValue());
		ResultSetHandler<List<String>> callBackHanlder = rs -> {
			List<String> list = new ArrayList<>();
			try {
				while (rs.next()) {
					list.add(rs.getString(1));
				}
				return list;
			}catch(SQLException e) {
				throw new KDException(e,BosErrorCode.sQL,String.format(ERROR_S, e.getMessage()));
			}
		};
		return DB.query(DBRoute.meta, sql, params,callBackHanlder);	
	}
	
	/**
	 * Pre-filling with null puts every requested number in the result even without a row, so
	 * callers can tell which ones are missing. The handler fills the captured map and its return
	 * value is ignored.
	 */
	private Map<String,String> doQueryEntityTypeDatas(String[] numbers) {
	    Map<String,String> entityTypeMap=new HashMap<>(numbers.length);
	    for(String number : numbers ) {
	    	entityTypeMap.put(number, null );
	    }
		SqlBuilder sql = new SqlBuilder();
		sql.append("select FNUMBER, FDATA from T_META_ENTITY where ")
		  .appendIn("FNUMBER", numbers)
			.append(" and FTYPE = 11");
		DB.query(DBRoute.meta, sql,rs -> {		
			try {
				while (rs.next()) {
					String num = rs.getString(1);
					entityTypeMap.put(num, rs.getString(2) );
				}
				return null;
			}catch(SQLException e) {
				throw new KDException(e,BosErrorCode.sQL,String.format(ERROR_S, e.getMessage()));
			}
		});
		return entityTypeMap;
	}
	
	/**
	 * An empty ctlKey yields ""; a class name with no row yields null.
	 */
	private String doQueryScriptMeta(String ctlKey,RuntimeMetaType type) {
		String jsonStr = "";
	
		if (StringUtils.isNotEmpty(ctlKey)) {
			String sql = "select FSCRIPTCONTEXT_TAG from t_meta_pluginscript where FCLASSNAME = ?";
			SqlParameter[] params = new SqlParameter[1];
			params[0] = new SqlParameter(":FKEY", Types.VARCHAR, ctlKey);
			ResultSetHandler<Object> callBackHanlder = rs -> {
				Object sFdata = null;
				try {
					if (rs.next()) {
						sFdata = rs.getString(1);
					}
					return sFdata;
				}catch(SQLException e) {
					throw new KDException(e,BosErrorCode.sQL,String.format(ERROR_S, e.getMessage()));
				}
			};
			jsonStr = (String) DB.query(DBRoute.meta, sql, params,callBackHanlder);
		}
		
		return jsonStr;
	}

	/**
	 * Composes account id, class name and key. Example: key "k" with String.class gives
	 * "<acctId>_java.lang.String_k".
	 */
	public static String getCacheKey(String key, Class<?> type) {
		String dbId = CacheKeyUtil.getAcctId();
        return String.format("%s_%s_%s", dbId, type.getName(), key);
    }
	/**
	 * Cached by key alone, which serves as both number and key. Only a null cache value triggers
	 * the script query.
	 */
	public String loadFormPluginScript(String number,String key) {
		RuntimeMetaType type=RuntimeMetaType.FormPluginScript;
		String val = MetaCacheUtils.getDistributeCache(key, key, type.getValue());
		if (val == null) {
			val = doQueryScriptMeta(key,type);
			MetaCacheUtils.putDistributeCache(key, key, type.getValue(), val);
		}
		return val;
	}
	
	/**
	 * The short is mapped through RuntimeMetaType.valueOf and read from T_META_FORM.
	 */
	public String loadFormRuntimeMeta(String number, short type, String key) {
		return queryAndRebuildMeta(number, key, RuntimeMetaType.valueOf(type), "T_META_FORM");
	}

	public String loadListMeta(String number,String key ) {
		return queryAndRebuildMeta(number, key, RuntimeMetaType.List, "T_META_FORM");
	}

	
	/**
	 * Memoised per thread under "FV."+number. A blank version from MetaCacheUtils falls back to
	 * queryAndRebuildMeta, and the result is stored back through setFormMetaVersion; null is
	 * normalised to "".
	 */
	public String getRuntimeFormMetaVersion(String number) {
		return (String) ThreadCache.get("FV."+number, () ->{
			String redisMetaVer=MetaCacheUtils.getFormMetaVersion(number);
			if(StringUtils.isBlank(redisMetaVer)){
				redisMetaVer = queryAndRebuildMeta(number, number, RuntimeMetaType.Version, "T_META_FORM");
				MetaCacheUtils.setFormMetaVersion(number, redisMetaVer);
			}
			return redisMetaVer==null? "": redisMetaVer;
		});
	}
	
	/**
	 * Uses the thread-cache prefix "DBMETA.FV.", which differs from the "FV." prefix in
	 * getRuntimeFormMetaVersion, so the two methods do not share entries. If any number is
	 * missing, all numbers are queried again and the results overwrite thread-cached ones. Numbers
	 * without a row stay missing and are queried on each call.
	 */
	public Map<String,String> batchLoadRuntimeFormMetaVersion(Collection<String> numbers){
		if(numbers == null || numbers.isEmpty()) return Collections.emptyMap();
		Map<String, String> result = new HashMap<>(numbers.size());
		Set<String> notFounds = new HashSet<>(10);
		for(String number: numbers) {
			Object ver = ThreadCache.get("DBMETA.FV."+number);
			if(ver == null) {
				notFounds.add(number);
			}
			else {
				result.put(number, ver.toString());
			}
		}
		if(!notFounds.isEmpty()) {
			Map<String, String> datas = doQueryRuntimeFormMetaVersion(numbers);
			for(Entry<String, String> it : datas.entrySet()) {
				ThreadCache.put("DBMETA.FV."+it.getKey(), it.getValue());
			}
			result.putAll(datas);
		}
		return result;
	}
	
	/**
	 * Rebuilds with the current app group. In a gray group, a metaNotFound error is retried once
	 * with "defaultGroup"; any other KDException, or a metaNotFound outside a gray group, is
	 * rethrown.
	 */
	private void rebuildRuntimeMeta(String number) {
		String appGroup = AppGroupUtils.getCurrentAppGroup();
		MetaRebuilder mr = new MetaRebuilder(appGroup);
		try {
			mr.rebuildRuntimeMetaByNumber(number);
		}catch(KDException e) {
			if(e.getErrorCode().getCode().equals(BosErrorCode.metaNotFound.getCode()) && isGrayGroup()) {
				mr = new MetaRebuilder("defaultGroup");
				mr.rebuildRuntimeMetaByNumber(number);
			}else {
				throw e;
			}
		}

	}
	
	/**
	 * MobList counts only with key "Config"; the other listed types count for any key.
	 */
	private boolean isRebuildType(RuntimeMetaType type, String key) {
		if(type == RuntimeMetaType.MobList && "Config".equals(key) ) {
			return true;
		}
		return type == RuntimeMetaType.Version || type == RuntimeMetaType.Config || type == RuntimeMetaType.Form || type == RuntimeMetaType.Entity || type == RuntimeMetaType.List || type == RuntimeMetaType.Client;
	}

	public String loadBilltypeCtlInfo(String number,String key) {
		return queryEntityMetaCache(number, key, RuntimeMetaType.BilltypeCtlInfo);
	}

	/**
	 * Example: "T_META_ENTITY" in gray group g1 becomes "T_META_ENTITY_g1"; outside a gray group
	 * the name is unchanged.
	 */
	private String getGrayTableName(String tabName)    {
		String appGroup = AppGroupUtils.getCurrentAppGroup();
		if(isGrayGroup()) {
			return String.format("%s_%s",tabName,appGroup );
		}else {
			return tabName ;
		}
	}
		
	private boolean isGrayGroup() {
		return AppGroupUtils.isGrayGroup();
	}
	
	/**
	 * Returns column 1 of the first row only, or null when the query has no rows.
	 */
	private String queryDB(String sql, SqlParameter[] params) {
		ResultSetHandler<Object> callBackHanlder = rs -> {
			Object sFdata = null;
			try {
				if (rs.next()) {
					sFdata = rs.getString(1);
				}
				return sFdata;
			}catch(SQLException e) {
				throw new KDException(e,BosErrorCode.sQL,String.format(ERROR_S, e.getMessage()));
			}
		};
		

		return (String) DB.query(DBRoute.meta, sql, params,callBackHanlder);	
	}
	
	/**
	 * Builds "submit" and "audit" field-key lists from the form's control tree and caches them as
	 * JSON under the "lockfields" key. The return value is always deserialised from that JSON,
	 * whether it was just built or read from the cache.
	 */
	public Map<String, List<String>> getEnabledControlsMap(String formId) {
		String val = MetaCacheUtils.getDistributeCache(formId, "lockfields", RuntimeMetaType.lockFields.getValue());
		if (StringUtils.isBlank(val)) {
		Map<String, List<String>> lockedControlsMap = new HashMap<>(16);
		FormRoot rootControl = FormMetadataCache.getRootControl(formId);
		List<String> submitFields = lockedControlsMap.get("submit");
		List<String> auditFields = lockedControlsMap.get("audit");
		if (submitFields == null) {
			submitFields = new ArrayList<>(10);
		}
		if (auditFields == null) {
			auditFields = new ArrayList<>(10);
		}
		getEnabledControlsMap(rootControl.getItems(), submitFields, auditFields);
		lockedControlsMap.put("submit", submitFields);
		lockedControlsMap.put("audit", auditFields);
		val=SerializationUtils.toJsonString(lockedControlsMap);
		MetaCacheUtils.putDistributeCache(formId, "lockfields",
				  RuntimeMetaType.lockFields.getValue(), val);
		}
		return SerializationUtils.fromJsonString(val,Map.class);
	}
	
	/**
	 * Walks containers recursively in item order, so fields nested at any depth are collected. A
	 * FieldEdit whose lock value is empty is skipped.
	 */
	private void getEnabledControlsMap(List<Control> controls, List<String> submitFields, List<String> auditFields) {
		for (Control ctl : controls) {
			if (ctl instanceof Container) {
				getEnabledControlsMap(((Container) ctl).getItems(), submitFields , auditFields );
			} else if (ctl instanceof FieldEdit) {
				if (ObjectUtils.isEmpty(ctl.getLockIntegerVal()))
					continue;
				addLockField(submitFields,auditFields, ctl);
			}
		}
	}
		
	// a field is listed for submit/audit when the corresponding lock bit (16/32) is not set
	private void addLockField(List<String> submitFields,List<String> auditFields, Control ctl) {
		Integer lock=ctl.getLockIntegerVal();
		// Example: lock 16 leaves the field out of submit but adds it to audit; lock 48 sets both
		// bits and adds it to neither.
		if ((lock & 16) != 16)
			addLockField(submitFields,ctl, "submit");
		if ((lock & 32) != 32) {
			addLockField(auditFields,ctl, "audit");
		}
		
	}

	/**
	 * The cast holds because the only caller passes controls already checked as FieldEdit.
	 */
	private void addLockField(List<String> lockFields, Control ctl, String lockTypeKey) {
		lockFields.add(((FieldEdit) ctl).getFieldKey());
	}
	
	/**
	 * Resolves the current app group and delegates to the group-aware overload.
	 */
	public String loadAppInfo(String number) {
		return loadAppInfo(AppGroupUtils.getCurrentAppGroup(), number);
	}
	
	/**
	 * A new AppMetadataServiceReader is created for each call.
	 */
	String loadAppInfo(String appGroup, String number) {
		AppMetadataServiceReader appReader = new AppMetadataServiceReader();
		return appReader.loadAppInfo(appGroup, number);
	}
	
	/**
	 * Menus are loaded for the current app group through a new AppMetadataServiceReader.
	 */
	public String getAppMenusInfoByAppId(String number) {
		AppMetadataServiceReader appReader=new  AppMetadataServiceReader();
		return appReader.loadAppMenuInfo(AppGroupUtils.getCurrentAppGroup(), number);
	}
}
