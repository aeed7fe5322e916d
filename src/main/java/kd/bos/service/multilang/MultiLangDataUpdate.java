package kd.bos.service.multilang;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.filter.CompareCategory;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.id.Base39Coder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MultiLangDataUpdate implements IBillWebApiPlugin {

    private final static String FUNCTION_TYPES_ID = "269QKQ0MGDHP";
    private final static String FILTER_META_ID = "269QKQ0Q4X58";
    private final static String[] UNIQUE_TYPES = new String[]{ "BOS_BillFunctionTypes", "FilterMetadata" };
    /**
     * Every entity type in the object graph must be listed here for the binder to read and write
     * that metadata.
     */
    private final static List<IDataEntityType> FUNCTION_TYPES_DTS = new ArrayList<>();
    private final static List<IDataEntityType> FILTER_META_DTS = new ArrayList<>();
    private final static Log log = LogFactory.getLog(MultiLangDataLoad.class);

    static {
        FUNCTION_TYPES_DTS.add(OrmUtils.getDataEntityType(FunctionTypes.class));
        FUNCTION_TYPES_DTS.add(OrmUtils.getDataEntityType(FunctionGroup.class));
        FUNCTION_TYPES_DTS.add(OrmUtils.getDataEntityType(FunctionType.class));
        FILTER_META_DTS.add(OrmUtils.getDataEntityType(FilterMetadata.class));
        FILTER_META_DTS.add(OrmUtils.getDataEntityType(CompareCategory.class));
        FILTER_META_DTS.add(OrmUtils.getDataEntityType(CompareType.class));
    }

    /**
     * Writes one language's texts for the function-type or filter metadata and returns success or
     * a failure message. Every exception, including a rejected "unique", is caught below and
     * returned as a failed ApiResult rather than thrown.
     */
    public ApiResult doCustomService(Map<String, Object> map) {
        try {
            String requestUrl = "/app/mdl/MultiLangDataUpdate";
            Object objResult = DispatchServiceHelper.invokeService("kd.bos.openapi.servicehelper", "bos", "OpenApiEntityService", "getUserConfig", new Object[]{ requestUrl });
            // The rights check applies only when the user config is a Map whose
            // "org_author_filter" is Boolean true; any other result skips it.
            if (objResult instanceof Map) {
                Map<String, Object> checkResult = (Map)objResult;
                Object orgAuthorFilter = checkResult.get("org_author_filter");
                if (orgAuthorFilter instanceof Boolean && (Boolean)orgAuthorFilter && !this.isHasRight()) {
                    return ApiResult.fail(ResManager.loadKDString("未经授权的访问。", "MultiLangDataUpdate_4", "bos-mservice-form", new Object[0]));
                }
            }
            ParameterUtil util = new ParameterUtil(map);
            String unique = util.getParam("unique");
            // This must run before the switch below, because switching on a null String throws. A
            // null or unknown value is rejected here, so the default branch is reached only if
            // UNIQUE_TYPES and the cases drift apart.
            checkUnique(unique);
            String tlangs = (String)map.get("tlangs");
            if (tlangs == null) {
                return ApiResult.fail(ResManager.loadKDString("更新多语言词条失败 tlangs  is null", "MultiLangDataUpdate_2", "bos-mservice-form", new Object[0]));
            }
            List<Map<String, Map<String, String>>> localeData = util.getParamList("localeData");
            if (localeData == null) {
                return ApiResult.fail(ResManager.loadKDString("更新多语言词条失败 localeData  is null", "MultiLangDataUpdate_3", "bos-mservice-form", new Object[0]));
            }
            List<IDataEntityType> dts = null;
            String saveId = "";
            Object entityObject = null;Object baseObject = null;
            switch (unique) {
                case "BOS_BillFunctionTypes":
                    dts = FUNCTION_TYPES_DTS;
                    saveId = FUNCTION_TYPES_ID;
                    FunctionTypes functionTypes = FunctionTypes.get();
                    // Two separate deep copies are made so the object returned by get() is never
                    // edited. The first copy receives the new texts. The second copy has every
                    // tlangs text blanked and is passed to toXml as the base.
                    entityObject = cloneObject(dts, functionTypes, tlangs);
                    baseObject = cloneObject(dts, functionTypes, tlangs);
                    clearLocaleValue(baseObject, OrmUtils.getDataEntityType(FunctionTypes.class), tlangs);
                    Map<String, FunctionGroup> groupMap = new HashMap(16);
                    ((FunctionTypes)entityObject).getFunctionGroups().forEach((o) -> {
                        groupMap.put(o.getId(), o);
                    });
                    Map<String, FunctionType> functionTypeMap = new HashMap(16);
                    ((FunctionTypes)entityObject).getFunctionTypes().forEach((o) -> {
                        functionTypeMap.put(o.getId(), o);
                    });
                    // Only "name" on FunctionGroup, and "name" or "desc" on FunctionType, are
                    // applied. Entries with an unknown type, id or key are skipped without error.
                    visitLocaleData(localeData, tlangs, (type, id, key, value) -> {
                        if (type.equals("FunctionGroup")) {
                            FunctionGroup functionGroup = groupMap.get(id);
                            if (functionGroup != null && key.equals("name")) {
                                functionGroup.getName().setItem(tlangs, value);
                            }
                        } else if (type.equals("FunctionType")) {
                            FunctionType functionType = functionTypeMap.get(id);
                            if (functionType != null) {
                                if (key.equals("name")) {
                                    functionType.getName().setItem(tlangs, value);
                                } else if (key.equals("desc")) {
                                    functionType.getDesc().setItem(tlangs, value);
                                }
                            }
                        }

                    });
                    break;
                case "FilterMetadata":
                    FilterMetadata filterMetadata = FilterMetadata.get();
                    saveId = FILTER_META_ID;
                    dts = FILTER_META_DTS;
                    entityObject = cloneObject(dts, filterMetadata, tlangs);
                    baseObject = cloneObject(dts, filterMetadata, tlangs);
                    clearLocaleValue(baseObject, OrmUtils.getDataEntityType(FilterMetadata.class), tlangs);
                    Map<String, CompareCategory> compareCategoryMap = new HashMap(16);
                    Map<String, CompareType> compareTypeMap = new HashMap(16);
                    ((FilterMetadata)entityObject).getCompareCategories().forEach((compareCategory) -> {
                        compareCategoryMap.put(compareCategory.getId(), compareCategory);
                        compareCategory.getCompareTypes().forEach((compareType) -> {
                            // CompareType ids repeat across categories, so the lookup key is
                            // "categoryId|typeId". An incoming CompareType entry must carry that
                            // composite form as its id.
                            compareTypeMap.put(compareCategory.getId() + "|" + compareType.getId(), compareType);
                        });
                    });
                    visitLocaleData(localeData, tlangs, (type, id, key, value) -> {
                        if (type.equals("CompareCategory")) {
                            CompareCategory compareCategory = compareCategoryMap.get(id);
                            if (compareCategory != null && key.equals("name")) {
                                compareCategory.getName().setItem(tlangs, value);
                            }
                        } else if (type.equals("CompareType")) {
                            CompareType compareType = compareTypeMap.get(id);
                            if (compareType != null && key.equals("name")) {
                                compareType.getName().setItem(tlangs, value);
                            }
                        }

                    });
                    break;
                default:
                    throw new InvalidParameterException("error unique");
            }
            String xml = toXml(dts, entityObject, baseObject, tlangs);
            // The cache is cleared only after the save succeeds, so the next get() reloads the
            // stored texts.
            this.saveXml(saveId, unique, tlangs, xml);
            switch (unique) {
                case "BOS_BillFunctionTypes":
                    FunctionTypes.clearCache();
                    break;
                case "FilterMetadata":
                    FilterMetadata.cleareCache();
                    break;

            }

            return ApiResult.success(ResManager.loadKDString("更新多语言词条成功", "MultiLangDataUpdate_1", "bos-mservice-form", new Object[0]));
        } catch (Exception e) {
            log.error("获取多语言词条失败: ", e);
            return ApiResult.fail(String.format(ResManager.loadKDString("更新多语言词条失败%s", "MultiLangDataUpdate_0", "bos-mservice-form", new Object[0]), e.getMessage()));
        }
    }

    /**
     * Sets this locale's value to "" on every LocaleString in the object graph. It recurses into
     * each collection row and each complex property. The loop exits only through the return once
     * all properties are visited.
     */
    private void clearLocaleValue(Object baseObject, IDataEntityType entityType, String localeId) {
        Iterator propertyIterator = entityType.getProperties().iterator();

        while(true) {
            while(true) {
                while(true) {
                    while(propertyIterator.hasNext()) {
                        IDataEntityProperty property = (IDataEntityProperty)propertyIterator.next();
                        if (LocaleString.class.isAssignableFrom(property.getPropertyType())) {
                            LocaleString value = (LocaleString)property.getValue(baseObject);
                            value.setItem(localeId, "");
                        } else if (property instanceof ICollectionProperty) {
                            ICollectionProperty collectionProperty = (ICollectionProperty)property;
                            List<?> list = (List)collectionProperty.getValue(baseObject);
                            Iterator rowIterator = list.iterator();

                            while(rowIterator.hasNext()) {
                                Object row = rowIterator.next();
                                this.clearLocaleValue(row, collectionProperty.getItemType(), localeId);
                            }
                        } else if (property instanceof IComplexProperty) {
                            IComplexProperty complexProperty = (IComplexProperty)property;
                            this.clearLocaleValue(complexProperty.getValue(baseObject), complexProperty.getComplexType(), localeId);
                        }
                    }

                    return;
                }
            }
        }
    }

    /**
     * Each save gets a fresh pkId. The form's existing language metadata is deleted first, then
     * the new row is written.
     */
    private void saveXml(String id, String type, String lcid, String xml) {
        DesignMetaL designMetaL = new DesignFormMetaL();
        designMetaL.setLocaleId(lcid);
        designMetaL.setNumber(type);
        designMetaL.setName(type);
        designMetaL.setId(id);
        designMetaL.setPkId(Base39Coder.toString(DB.genGlobalLongId()));
        designMetaL.setDataXml(xml);
        IDataEntityType dataEntityType = OrmUtils.getDataEntityType(DesignFormMetaL.class);
        MetadataWriter.delFormMetadataLang(designMetaL);
        BusinessDataWriter.save(dataEntityType, new Object[]{ designMetaL });
    }

    /**
     * Exact, case-sensitive match against UNIQUE_TYPES. Null never matches.
     */
    private void checkUnique(String type) {
        String[] uniqueTypes = UNIQUE_TYPES;
        int count = uniqueTypes.length;

        for(int index = 0; index < count; ++index) {
            String s = uniqueTypes[index];
            if (s.equals(type)) {
                return;
            }
        }

        throw new InvalidParameterException("error unique");
    }

    // Keys look like "Type_id" or "Type_id_desc"; the id part may itself contain underscores.
    private void visitLocaleData(List<Map<String, Map<String, String>>> localeData, String langId, LangDataConsumer consumer) {
        // The value passed on is the inner map's entry for langId, which is null when that
        // language is absent.
        Iterator rowIterator = localeData.iterator();

        while(rowIterator.hasNext()) {
            Map<String, Map<String, String>> row = (Map)rowIterator.next();
            Iterator entryIterator = row.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<String, Map<String, String>> entry = (Map.Entry)entryIterator.next();
                String[] s = entry.getKey().split("_");
                String key;
                StringBuilder id;
                int i;
                // The first segment is always the type. If the last segment is "desc", it becomes
                // the key and the id is everything in between. Otherwise the key is "name" and the
                // id is every segment after the type. For example, "FunctionType_a_b_desc" gives
                // id "a_b" with key "desc", and "FunctionType_a_b" gives id "a_b" with key "name".
                if (s.length > 2) {
                    key = s[s.length - 1];
                    if (key.equals("desc")) {
                        id = new StringBuilder();

                        for(i = 1; i <= s.length - 2; ++i) {
                            id.append(s[i]);
                            if (i < s.length - 2) {
                                id.append("_");
                            }
                        }

                        consumer.accept(s[0], id.toString(), key, entry.getValue().get(langId));
                    } else {
                        id = new StringBuilder();

                        for(i = 1; i <= s.length - 1; ++i) {
                            id.append(s[i]);
                            if (i < s.length - 1) {
                                id.append("_");
                            }
                        }

                        consumer.accept(s[0], id.toString(), "name", entry.getValue().get(langId));
                    }
                } else if (s.length == 2) {
                    consumer.accept(s[0], s[1], "name", entry.getValue().get(langId));
                }
            }
        }

    }

    /**
     * Serializing without a base and deserializing again yields a new object graph for the listed
     * types.
     */
    private Object cloneObject(List<IDataEntityType> dts, Object entity, String lcid) {
        String xml = toXml(dts, entity, null, lcid);
        return toObject(dts, xml, lcid, null);
    }

    private Object toObject(List<IDataEntityType> dts, String xml, String lcid, Object base) {
        ListDcxmlBinder binder = new ListDcxmlBinder(true, dts);
        binder.setLCId(lcid);
        DcxmlSerializer ser = new DcxmlSerializer(binder);
        return ser.deserializeFromString(xml, base);
    }

    /**
     * The output holds only locale values, and only for lcid. When a base is given, it is compared
     * against entity during serialization.
     */
    private String toXml(List<IDataEntityType> dts, Object entity, Object base, String lcid) {
        ListDcxmlBinder binder = new ListDcxmlBinder(true, dts);
        binder.setLCId(lcid);
        DcxmlSerializer ser = new DcxmlSerializer(binder);
        ser.setIndent(true);
        ser.setNewlines(true);
        ser.setOnlyLocaleVale(true);
        ser.setIsLocaleValueFull(false);
        return ser.serializeToString(entity, base);
    }

    private boolean isHasRight() {
        long userId = RequestContext.get().getCurrUserId();
        int flag = PermissionServiceHelper.checkPermission(userId, 0L, null, "pc_devportal_main", "47150e89000000ac");
        // Any result other than 1 counts as no permission.
        return flag == 1;
    }
}
