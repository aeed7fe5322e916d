/*
 * Facade over runtime metadata, mostly returned as serialized strings keyed by a form or entity
 * number. Batch variants take arrays or collections and return maps keyed by number. It also
 * covers table definitions, permission items, cloud, app and menu info, form function info and
 * comparison of logged form versions. rebuildForms, unlike the rest, rebuilds deployed forms
 * instead of reading.
 */
package kd.bos.service.metadata;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 元数据服务：运行时表单、实体、列表、应用元数据的读取
 */
public interface MetadataService {

    String loadEntityMeta(String number);

    Map<String, String> loadEntityMetas(String[] numbers);

    String loadEntityOperationMeta(String number, String operKey);

    List<String> loadEntityAllOperationMeta(String number);

    Map<String, List<String>> getDataEntityOperationKeys(Collection<String> numbers);

    List<String> loadEntityNetCtrlOperationMeta(String number);

    String loadEntityPrincipalRelationMeta(String number);

    Set<String> loadPermissionItems(String number);

    String loadTableDefine(String entityNumber, String entityKey);

    /**
     * Overload that finds a table definition by table id instead of entity number and key.
     */
    String loadTableDefine(Long tableId);

    String loadBaseDataFieldFilterMeta(String number, String operKey);

    String loadEntityRuntimeMeta(String entityNumber, int entityMetaType, String key);

    String loadFormConfig(String number);

    String loadDataEntityTypeMeta(String dbId, String entityTypeId);

    Map<String, String> getAppNumberByEntityNumbers(List<Object> entityNumbers);

    String loadFormPluginScript(String number, String key);

    String loadFormRuntimeMeta(String number, short type, String key);

    String loadListMeta(String number, String key);

    String loadClientFormMeta(String formId);

    String getRuntimeFormMetaVersion(String number);

    Map<String, String> batchLoadRuntimeFormMetaVersion(Collection<String> numbers);

    String loadBilltypeCtlInfo(String number, String key);

    Map<String, List<String>> getEnabledControlsMap(String formId);

    String loadAppInfo(String number);

    String getAppMenusInfoByAppId(String number);

    Map<String, String> loadAllCloudInfo();

    Map<String, String> loadAllAppInfo();

    Map<String, String> loadAllAppMenusInfo();

    Map<String, String> getAppNumbers();

    String getFormFunctionInfo(String formId, String listFormId);

    /**
     * Compares two logged versions of one form; versions are the numbers recorded in the metadata
     * version log.
     */
    String compareFormMetadata(String formId, long oldVersion, long newVersion);

    /**
     * 部署后重建分发到本服务的一组表单（ids、taskId、ver、dispatchTaskId）
     */
    Map<String, Object> rebuildForms(Map<String, Object> param);
}
