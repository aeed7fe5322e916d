/*
 * Warms the business-data cache at service start from a JSON config in the system property
 * kd.data.preheat, shaped as account id, then app id, then entity number, then comma-separated
 * field list, then a list of primary keys. start parses that config into account, app and entity
 * groups. Only accounts of the current environment and this instance's app ids are kept.
 * preHeatCache then switches the request context to each account, keeps entities found in the
 * metadata table and loads their keys through the cache until the running key total passes
 * kd.data.preheatlimit. Errors are logged and not rethrown.
 */
package kd.bos.mservice.preheat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.jetbrains.annotations.Nullable;

/**
 * 数据预热服务
 */
public class DataPreHeatService implements Service {
	private static Log log = LogFactory.getLog(DataPreHeatService.class);

	@Override
	public String getName() {
		return DataPreHeatService.class.getSimpleName();
	}

	public void start() {
		log.info("Preheating basedata...");
		String[] appIds = Instance.getAppIds();
		// With no app ids, the basedata route key is used as the app id, so only the config under
		// that key applies.
		if (appIds == null || appIds.length == 0) {
			appIds = new String[] {DBRoute.basedata.getRouteKey()};
		}
		// Only the first app id is checked, so a node whose first app is bos-up skips preheating
		// entirely.
		if ("bos-up".equals(appIds[0])) {
			log.info("Preheat basedata finish(bos-up node does not preheat)");
			return;
		}
		// Empty both when the property is unset and when its JSON fails to parse.
		Map<String, Object> preHeatCfg = getPreHeatDataParameter();
		if (preHeatCfg.isEmpty()) {
			log.info("Preheat basedata finish(has not preheat config)");
			return;
		}

		List<HeatAccountGroupInfo> heatAccountGroupList = getHeatInfo(appIds, preHeatCfg);
		preHeatCache(heatAccountGroupList);
		log.info("Preheat basedata finish");
	}

	public void stop() {
	}

	@Override
	public boolean isStarted() {
		return false;
	}

	private Map<String, Object> getPreHeatDataParameter() {
		Instance.getAppIds();
		String preheartCfg = System.getProperty("kd.data.preheat");
		if (preheartCfg != null && preheartCfg.length() > 0) {
			try {
                // Nested values stay untyped here and are cast later, so a wrongly shaped config
                // fails as a ClassCastException inside getHeatInfo.
                return SerializationUtils.fromJsonString(preheartCfg, Map.class);
			} catch (Exception e) {
				log.error("Get Preheatdata parameter error", e);
			}
		}
		return new HashMap<>();
	}

	/**
	 * 转换为分组的结构体
	 */
	private List<HeatAccountGroupInfo> getHeatInfo(String[] appIds, Map<String, Object> preHeatCfg) {
		List<HeatAccountGroupInfo> accountGroupInfoList = new ArrayList<>(2);
		List<Account> accountList = getAllAccountsOfCurrentEnv();
		for (Account account : accountList) {
			// The try sits inside the loop, so a bad config shape drops only that account, not the
			// rest.
			try {
                Map<String, Object> appPreHeatMap = (Map<String, Object>)preHeatCfg.get(account.getAccountId());
				if (appPreHeatMap == null) {
					continue;
				}
				HeatAccountGroupInfo accountGroupInfo = new HeatAccountGroupInfo(account);

				for (String appId : appIds) {
                    Map<String, Object> entityPreHeatMap = (Map<String, Object>)appPreHeatMap.get(appId);
					if (entityPreHeatMap == null) {
						continue;
					}

					HeatAppGroupInfo heatAppGroupInfo = new HeatAppGroupInfo(appId);
					List<HeatEntityInfo> heatEntityInfoList = convertHeatEntityInfo(account.getAccountId(), entityPreHeatMap);
					heatAppGroupInfo.addAll(heatEntityInfoList);
					accountGroupInfo.add(heatAppGroupInfo);
				}
				// The account group is added even when none of its apps matched, leaving it with
				// no entities.
				accountGroupInfoList.add(accountGroupInfo);
			} catch (Exception ex) {
				log.error("Preheat data convert error", ex);
			}
		}
		return accountGroupInfoList;
	}

	private void preHeatCache(List<HeatAccountGroupInfo> heatAccountGroupList) {
		try {
			// Null means no limit.
			Integer preheatLimitSize = getPreHeatLimit();
			// The counter is not reset per account, so the limit covers the whole run.
			int preheatSize = 0;
			for (HeatAccountGroupInfo heatAccountGroup : heatAccountGroupList) {
				List<Object> entityNumbers = new ArrayList<>(16);
				for (HeatAppGroupInfo heatAppGroup : heatAccountGroup.HeatAppInfos) {
					for (HeatEntityInfo heatEntityInfo : heatAppGroup.HeatEntityInfos) {
						entityNumbers.add(heatEntityInfo.entityName);
					}
				}
				// The context is switched before the metadata query and the cache loads, so both
				// run for this account.
				heatAccountGroup.connectToAccount();
				List<String> existEntityNumbers = queryEntityKeys(entityNumbers);

				for (HeatAppGroupInfo heatAppGroup : heatAccountGroup.HeatAppInfos) {
					for (HeatEntityInfo heatEntityInfo : heatAppGroup.HeatEntityInfos) {
						// Entities not found in metadata are skipped and add nothing to the count.
						if (existEntityNumbers.contains(heatEntityInfo.entityName)) {
							preheatSize += heatEntityInfo.pks.length;
							// Example with limit 100: entities with 60 and then 50 keys give 60,
							// which loads, then 110, which returns before loading the second
							// entity and anything after it in any account.
							if (preheatLimitSize != null && preheatSize > preheatLimitSize) {
								log.info("The preheat data exceeds param (kd.data.preheatlimit) limit.");
								return;
							}
							heatEntityInfo.preHeatCache();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends all remaining preheating, including later accounts.
			log.error("Preheating data error", e);
		}

	}

	/**
	 * Example: {"bd_x": {"number,name": [1, 2]}} gives one entry with fields [number, name] and
	 * pks [1, 2]. Several field-list keys under one entity give several entries for that entity.
	 */
	private List<HeatEntityInfo> convertHeatEntityInfo(String accountId, Map<String, Object> entityPreHeatMap) {
		List<HeatEntityInfo> heatEntityInfoList = new ArrayList<HeatEntityInfo>(16);
		for (Map.Entry<String, Object> entityItem : entityPreHeatMap.entrySet()) {
            Map<String, List<Object>> typeValueMap = (Map<String, List<Object>>)entityItem.getValue();
			for (Map.Entry<String, List<Object>> entry : typeValueMap.entrySet()) {
				List<String> fields = Arrays.asList(entry.getKey().split(","));
				HeatEntityInfo entityInfo = new HeatEntityInfo(entityItem.getKey(), fields, entry.getValue().toArray(new Object[0]));
				heatEntityInfoList.add(entityInfo);
			}
		}
		return heatEntityInfoList;
	}

	private List<String> queryEntityKeys(List<Object> entityNumbers) {
		final SqlBuilder builder = new SqlBuilder();
		// Returns the requested numbers that exist with this type. Distinct makes each appear at
		// most once.
		builder.append("/*dialect*/select distinct fnumber from t_meta_entity where ftype = 11 and ");
		builder.appendIn("fnumber", entityNumbers);
		return DB.query(DBRoute.of("sys.meta"), builder, rs -> {
			List<String> result = new ArrayList<>(entityNumbers.size());
			while (rs.next()) {
				result.add(rs.getString(1));
			}
			return result;
		});
	}

	private List<Account> getAllAccountsOfCurrentEnv() {
		try {
			return AccountUtils.getAllAccountsOfCurrentEnv();
		} catch (Exception accountError) {
			log.warn("Current env don't have tenant");
			return Collections.emptyList();
		}
	}

	@Nullable
	private Integer getPreHeatLimit() {
		Integer preheatLimitSize = null;
		String preheatLimitString = System.getProperty("kd.data.preheatlimit");
		if (preheatLimitString != null) {
			try {
				preheatLimitSize = Integer.parseInt(preheatLimitString);
			} catch (Exception error) {
				log.error("The preheat data config error(kd.data.preheatlimit).");
			}
		}
		return preheatLimitSize;
	}

	/**
	 * One account and the app groups configured for it, in config order.
	 */
	static class HeatAccountGroupInfo {
		Account account;
		List<HeatAppGroupInfo> HeatAppInfos;

		HeatAccountGroupInfo(Account accout) {
			this.account = accout;
			this.HeatAppInfos = new ArrayList<HeatAppGroupInfo>(16);
		}
		void add(HeatAppGroupInfo heatAppInfo) {
			this.HeatAppInfos.add(heatAppInfo);
		}
		void addAll(List<HeatAppGroupInfo> heatAppInfoList) {
			this.HeatAppInfos.addAll(heatAppInfoList);
		}
		/**
		 * The returned account id is not used by preHeatCache.
		 */
		String connectToAccount(){
			String tenantId = this.account.getTenantId();
			String accountId = this.account.getAccountId();
			RequestContextCreator.createForPreheat(tenantId, accountId);
			return accountId;
		}
	}

	static class HeatAppGroupInfo {
		String appId;
		List<HeatEntityInfo> HeatEntityInfos;
		String getAppId() {
			return this.appId;
		}
		HeatAppGroupInfo(String appId) {
			this.appId = appId;
			this.HeatEntityInfos = new ArrayList<HeatEntityInfo>(16);
		}
		void add(HeatEntityInfo heatEntityInfo) {
			this.HeatEntityInfos.add(heatEntityInfo);
		}
		void addAll(List<HeatEntityInfo> heatEntityInfoList) {
			this.HeatEntityInfos.addAll(heatEntityInfoList);
		}
	}

	/**
	 * One entity number, the fields to load and the primary keys for them.
	 */
	static class HeatEntityInfo {
		String entityName;
		Collection<String> fields;
		Object[] pks;

		HeatEntityInfo(String entityName, Collection<String> fields, Object[] pks) {
			this.entityName = entityName;
			this.fields = fields;
			this.pks = pks;
		}

		/**
		 * Builds a type with only the configured fields, so the cache is filled with that field
		 * subset.
		 */
		DynamicObjectType getEntityType() {
			return EntityMetadataCache.getSubDataEntityType(this.entityName, this.fields);
		}

		void preHeatCache() {
			// The loaded objects are discarded. The call is made only so that they are placed in
			// the cache.
			BusinessDataServiceHelper.loadFromCache(this.pks, this.getEntityType());
		}
	}
}
