/*
 * Caches tip lists per form id and form type in two tiers. A per-account local memory cache sits
 * in front of a distributed cache, where every entry is a JSON string stored as a field under one
 * account-scoped root key. Reads try the local tier first and backfill it from the distributed
 * one. Writes go to both tiers, and the clears remove from both.
 */
package kd.bos.service.tips;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.CacheKeyUtil;

/**
 * 提示缓存
 */
class HotTipsCacheManager {
	private static final String BOS_HOT_TIPS_TYPE = "BOS_HOTTIPS_REGION";
	/**
	 * One distributed cache region shared by all reads, writes and clears in this class.
	 */
	private static DistributeSessionlessCache cache =
			CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(BOS_HOT_TIPS_TYPE,
					new DistributeCacheHAPolicy());

	protected static List<Object> getFromCache(String formId, int formType) {
		List<Object> tipsList = HotTipsLocalCache.getTipsFromLocal(formId, formType);
		// On a local miss the distributed tier is consulted, and only a non-null hit is copied
		// locally; a miss in both tiers returns null and caches nothing.
		if (tipsList == null) {
			tipsList = getFromRedisCache(formId, formType);
			if (tipsList != null) {
				HotTipsLocalCache.putToLocalCache(formId, formType, tipsList);
			}
		}
		return tipsList;
	}

	protected static void putToCache(String formId, int formType, List<Object> tipsList) {
		// The distributed write skips a null list, while the local put receives whatever list is
		// passed.
		putToRedisCache(formId, formType, tipsList);
		HotTipsLocalCache.putToLocalCache(formId, formType, tipsList);
	}

	protected static void clearCache(List<Tuple<String, Integer>> formList) {
		if (formList == null || formList.isEmpty()) {
			return;
		}

		List<String> keys = new ArrayList<>(10);
		String key;
		for (Tuple<String, Integer> form : formList) {
			// Keys are built exactly as on reads, so ("Bos_List", 1) clears "bos_list_1.cache_key"
			// in both tiers.
			key = HotTipsLocalCache.genTipsCacheKey(form.item1, form.item2);
			keys.add(key);
		}

		HotTipsLocalCache.getLocalCache().remove(keys.toArray(new String[keys.size()]));
		cache.remove(getRootCacheKey(), keys.toArray(new String[keys.size()]));
	}

	protected static void clearCache() {
		HotTipsLocalCache.getLocalCache().clear();
		// Removing the root key drops every form's entry for this account in the distributed tier
		// at once.
		cache.remove(getRootCacheKey());
	}

	private static void putToRedisCache(String formId, int formType, List<Object> tipsList) {
		if (tipsList == null) {
			return;
		}
		String rootCacheKey = getRootCacheKey();
		String key = HotTipsLocalCache.genTipsCacheKey(formId, formType);
		String tipsListStr = SerializationUtils.toJsonString(tipsList);
		cache.put(rootCacheKey, key, tipsListStr);
	}

	@SuppressWarnings("unchecked")
	private static List<Object> getFromRedisCache(String formId, int formType) {
		String rootCacheKey = getRootCacheKey();
		String key = HotTipsLocalCache.genTipsCacheKey(formId, formType);
		String tipsListStr = (String) cache.get(rootCacheKey, key);
		if (tipsListStr == null) {
			return null;
		}
		return (List<Object>)SerializationUtils.fromJsonString(tipsListStr, List.class);
	}

	private static String getRootCacheKey() {
		// Formats as acctId_BOS_HOTTIPS_REGION_CACHE_KEY, which scopes all fields to the account.
		return String.format("%s_%s_%s", CacheKeyUtil.getAcctId(), BOS_HOT_TIPS_TYPE, "CACHE_KEY");
	}

	/**
	 * 提示的本地缓存
	 */
	static class HotTipsLocalCache {

		protected static void putToLocalCache(String formId, int formType, List<Object> tipsList) {
			String key = HotTipsLocalCache.genTipsCacheKey(formId, formType);
			HotTipsLocalCache.getLocalCache().put(key, tipsList);
		}

		@SuppressWarnings("unchecked")
		protected static List<Object> getTipsFromLocal(String formId, int formType) {
			String key = HotTipsLocalCache.genTipsCacheKey(formId, formType);
			return (List<Object>) HotTipsLocalCache.getLocalCache().get(key);
		}

		protected static String genTipsCacheKey(String formId, int formType) {
			// Lowercasing makes form ids that differ only in case share one entry.
			return (formId + "_" + formType + ".cache_key").toLowerCase();
		}

		protected static LocalMemoryCache getLocalCache() {
			CacheConfigInfo info = new CacheConfigInfo();
			// The config is rebuilt on each call with entries kept for 43200 s, which is 12 hours,
			// and up to 500 items; the cache is looked up by the current request's account id.
			info.setTimeout(43200); // 以秒为单位，半天
			info.setMaxItemSize(500);
			return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
					RequestContext.getOrCreate().getAccountId(), BOS_HOT_TIPS_TYPE, info);
		}
	}

}
