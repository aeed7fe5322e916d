/*
 * Most methods forward unchanged to a MetadataServiceReader held by the instance. Only the
 * all-cloud, all-app, all-menu and app-number lookups go to AppMetadataServiceReader.
 * getFormFunctionInfo builds a FormFunctionInfo from form config, app info and client metadata,
 * then serializes it as JSON. compareFormMetadata loads two versions from T_LOG_METAVERSION,
 * serializes their difference with DcxmlSerializer and replays it through a FormMetadataDiff
 * listener, which collects the description, entries and compatibility. rebuildForms hands its map
 * to DeployPackageMeta.
 */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.service.upgrade.after.DeployPackageMeta;

/**
 * 元数据服务实现：运行时元数据由 MetadataServiceReader 读取，云、应用、菜单由 AppMetadataServiceReader 读取
 */
public class MetadataServiceImpl implements MetadataService {

    private static final Log log = LogFactory.getLog(MetadataServiceImpl.class);

    /**
     * Built with the service and used by every forwarding call; the class has no other instance
     * fields.
     */
    private final MetadataServiceReader reader = new MetadataServiceReader();

    private final AppMetadataServiceReader appReader = new AppMetadataServiceReader();

    @Override
    public String loadEntityMeta(String number) {
        return reader.loadEntityMeta(number);
    }

    @Override
    public Map<String, String> loadEntityMetas(String[] numbers) {
        return reader.loadEntityMetas(numbers);
    }

    @Override
    public String loadEntityOperationMeta(String number, String operKey) {
        return reader.loadEntityOperationMeta(number, operKey);
    }

    @Override
    public List<String> loadEntityAllOperationMeta(String number) {
        return reader.loadEntityAllOperationMeta(number);
    }

    @Override
    public Map<String, List<String>> getDataEntityOperationKeys(Collection<String> numbers) {
        return reader.getDataEntityOperationKeys(numbers);
    }

    @Override
    public List<String> loadEntityNetCtrlOperationMeta(String number) {
        return reader.loadEntityNetCtrlOperationMeta(number);
    }

    @Override
    public String loadEntityPrincipalRelationMeta(String number) {
        return reader.loadEntityPrincipalRelationMeta(number);
    }

    @Override
    public Set<String> loadPermissionItems(String number) {
        return reader.loadPermissionItems(number);
    }

    @Override
    public String loadTableDefine(String entityNumber, String entityKey) {
        return reader.loadTableDefine(entityNumber, entityKey);
    }

    @Override
    public String loadTableDefine(Long tableId) {
        return reader.loadTableDefine(tableId);
    }

    @Override
    public String loadBaseDataFieldFilterMeta(String number, String operKey) {
        return reader.loadBaseDataFieldFilterMeta(number, operKey);
    }

    @Override
    public String loadEntityRuntimeMeta(String entityNumber, int entityMetaType, String key) {
        return reader.loadEntityRuntimeMeta(entityNumber, entityMetaType, key);
    }

    @Override
    public String loadFormConfig(String number) {
        return reader.loadFormConfig(number);
    }

    @Override
    public String loadDataEntityTypeMeta(String dbId, String entityTypeId) {
        return reader.loadDataEntityTypeMeta(dbId, entityTypeId);
    }

    @Override
    public Map<String, String> getAppNumberByEntityNumbers(List<Object> entityNumbers) {
        return reader.getAppNumberByEntityNumbers(entityNumbers);
    }

    @Override
    public String loadFormPluginScript(String number, String key) {
        return reader.loadFormPluginScript(number, key);
    }

    @Override
    public String loadFormRuntimeMeta(String number, short type, String key) {
        return reader.loadFormRuntimeMeta(number, type, key);
    }

    @Override
    public String loadListMeta(String number, String key) {
        return reader.loadListMeta(number, key);
    }

    /**
     * 表单的客户端运行时元数据（含 items 控件树）
     */
    @Override
    public String loadClientFormMeta(String formId) {
        // formId is passed as both the number and the key, and RuntimeMetaType.Client's value is
        // narrowed to short to fit the reader's signature.
        return reader.loadFormRuntimeMeta(formId, (short) RuntimeMetaType.Client.getValue(), formId);
    }

    @Override
    public String getRuntimeFormMetaVersion(String number) {
        return reader.getRuntimeFormMetaVersion(number);
    }

    @Override
    public Map<String, String> batchLoadRuntimeFormMetaVersion(Collection<String> numbers) {
        return reader.batchLoadRuntimeFormMetaVersion(numbers);
    }

    @Override
    public String loadBilltypeCtlInfo(String number, String key) {
        return reader.loadBilltypeCtlInfo(number, key);
    }

    @Override
    public Map<String, List<String>> getEnabledControlsMap(String formId) {
        return reader.getEnabledControlsMap(formId);
    }

    @Override
    public String loadAppInfo(String number) {
        return reader.loadAppInfo(number);
    }

    @Override
    public String getAppMenusInfoByAppId(String number) {
        return reader.getAppMenusInfoByAppId(number);
    }

    @Override
    public Map<String, String> loadAllCloudInfo() {
        return appReader.loadAllCloudInfo();
    }

    @Override
    public Map<String, String> loadAllAppInfo() {
        return appReader.loadAllAppInfo();
    }

    @Override
    public Map<String, String> loadAllAppMenusInfo() {
        return appReader.loadAllAppMenusInfo();
    }

    @Override
    public Map<String, String> getAppNumbers() {
        return appReader.getAppNumbers();
    }

    /**
     * 表单能力数据：应用名、表单名，表单（及其列表表单）客户端元数据上的工具栏、按钮能力
     *
     * @param formId 表单编码
     * @param listFormId 列表表单编码，为空时不取列表能力
     */
    @Override
    public String getFormFunctionInfo(String formId, String listFormId) {
        FormFunctionInfo info = new FormFunctionInfo();
        info.setFormId(formId);
        // The form config JSON gives the localized name and bizappId used below.
        Map<String, Object> config = SerializationUtils.fromJsonString(loadFormConfig(formId), Map.class);
        info.setFormName(getLocaleText(config.get("name")));
        // bizappId is an app id. getAppNumbers maps it to the app number that loadAppInfo needs,
        // and a blank id, number or app info leaves appName unset.
        String bizAppId = (String) config.get("bizappId");
        if (StringUtils.isNotBlank(bizAppId)) {
            String appNumber = getAppNumbers().get(bizAppId);
            String appInfo = StringUtils.isBlank(appNumber) ? null : loadAppInfo(appNumber);
            if (StringUtils.isNotBlank(appInfo)) {
                Map<String, Object> app = SerializationUtils.fromJsonString(appInfo, Map.class);
                info.setAppName(getLocaleText(app.get("name")));
            }
        }
        // Form functions are always collected; blank client metadata gives an empty list, never
        // null.
        info.setFunctionForms(findFunctions(info, loadClientFormMeta(formId)));
        // Starts empty so that setFunctionLists and the log line get a list, not null, when
        // listFormId is blank.
        List<FormFunctionInfo.Params> listFunctions = new ArrayList<>(10);
        if (StringUtils.isNotBlank(listFormId)) {
            listFunctions = findFunctions(info, loadClientFormMeta(listFormId));
        }
        info.setFunctionLists(listFunctions);
        // Logs only the two counts, e.g. 3 form functions and 0 list functions when no list form
        // is given.
        log.info(String.format("form function info of %s: %s form functions, %s list functions", formId,
                info.getFunctionForms().size(), listFunctions.size()));
        return SerializationUtils.toJsonString(info);
    }

    /**
     * 比较表单元数据日志中的两个版本：新版本相对旧版本的变更描述、明细及是否兼容
     */
    @Override
    public String compareFormMetadata(String formId, long oldVersion, long newVersion) {
        // Both versions must be in the log; if either is missing readLoggedFormMetadata throws
        // before any diffing.
        FormMetadata oldMeta = readLoggedFormMetadata(formId, oldVersion);
        FormMetadata newMeta = readLoggedFormMetadata(formId, newVersion);
        DcxmlSerializer serializer = new DcxmlSerializer(new DomainModelBinder());
        // Serializes newMeta with oldMeta as the base; the XML produced is what gets replayed
        // below.
        String diffXml = serializer.serializeToString(newMeta, oldMeta);
        FormMetadataDiff diff = new FormMetadataDiff();
        // The listener must be attached before deserializeFromString, or the replay would record
        // nothing.
        serializer.setDiffListener(diff);
        // Replays the diff onto the loaded oldMeta instance; afterwards only the listener's
        // collected output is used.
        serializer.deserializeFromString(diffXml, oldMeta);
        // Keys come out in insertion order: formId, oldVersion, newVersion, compatibility,
        // description, diffs.
        Map<String, Object> result = new LinkedHashMap<>(8);
        result.put("formId", formId);
        result.put("oldVersion", oldVersion);
        result.put("newVersion", newVersion);
        result.put("compatibility", diff.isCompatibility());
        result.put("description", diff.getDesc().toString());
        result.put("diffs", diff.getMetadataDiffs());
        return SerializationUtils.toJsonString(result);
    }

    /**
     * 元数据日志（T_LOG_METAVERSION）中表单某版本的表单元数据，同一版本有多条时取最后记录的一条
     */
    private FormMetadata readLoggedFormMetadata(String formId, long version) {
        // Descending FENTRYID with a single rs.next() reads only the top row. Example: entries 101
        // and 105 for the same version give the data of 105.
        String sql = "select FDATA from T_LOG_METAVERSION where FMETAID = ? and FVERSION = ? order by FENTRYID desc";
        // Runs on the log database route; data is null when no row matches.
        String data = DB.query(DBRoute.log, sql, new Object[] {formId, version}, rs -> rs.next() ? rs.getString(1) : null);
        if (StringUtils.isNotBlank(data)) {
            // The logged data is a deploy document; the first DesignFormMeta with non-blank data
            // is parsed again with the domain-model binder into the form metadata.
            DeployMetadata deploy = (DeployMetadata) new DcxmlSerializer(DeployMetadata.getDCBinder()).deserializeFromString(data, null);
            for (AbstractDesignMeta designMeta : deploy.getDesignMetas()) {
                if (designMeta instanceof DesignFormMeta && StringUtils.isNotBlank(designMeta.getData())) {
                    return (FormMetadata) new DcxmlSerializer(new DomainModelBinder()).deserializeFromString(designMeta.getData(), null);
                }
            }
        }
        // Reached both when no row exists and when the row has no form design data to parse.
        throw new KDException(BosErrorCode.metaNotFound, String.format(
                ResManager.loadKDString("表单%1$s没有版本%2$s的元数据日志。", "MetadataServiceImpl_0", "bos-mservice-form"), formId, version));
    }

    @Override
    public Map<String, Object> rebuildForms(Map<String, Object> param) {
        // Builds a new DeployPackageMeta for each call and returns its result map as is.
        return new DeployPackageMeta().batchRebuildForm(param);
    }

    private List<FormFunctionInfo.Params> findFunctions(FormFunctionInfo info, String clientMeta) {
        List<FormFunctionInfo.Params> functions = new ArrayList<>(10);
        // Blank client metadata returns the empty list without parsing; otherwise FormFunctionInfo
        // fills the list from the parsed map.
        if (StringUtils.isNotBlank(clientMeta)) {
            Map<String, Object> meta = SerializationUtils.fromJsonString(clientMeta, Map.class);
            info.findFunctionLists(meta, functions);
        }
        return functions;
    }

    private String getLocaleText(Object value) {
        if (value instanceof Map) {
            // Localized values arrive as maps keyed by language; the key is the current Lang as a
            // string, and a missing entry gives null with no fallback to another language.
            Object text = ((Map<?, ?>) value).get(Lang.get().toString());
            return text == null ? null : text.toString();
        }
        // Plain values such as a non-localized string are returned through toString.
        return value == null ? null : value.toString();
    }
}
