package kd.bos.service.botp.metadata;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * Stand-in of the BOTP metadata reader: conversion and write-back rules are cached per account in
 * the distributed cache (regions "botp_convertrule" and "botp_writebackrule", hash type = account).
 */
public class BOTPMetadataReaderProxy implements IBOTPMetadataReaderProxy {
    public static final String CONVERT_RULE_REGION = "botp_convertrule";
    public static final String WRITEBACK_RULE_REGION = "botp_writebackrule";

    private static void clear(String region) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
        cache.remove(RequestContext.get().getAccountId());
    }

    @Override
    public void clearAllConvertRuleCache() {
        clear(CONVERT_RULE_REGION);
    }

    @Override
    public void clearAllWriteBackRuleCache() {
        clear(WRITEBACK_RULE_REGION);
    }
}
