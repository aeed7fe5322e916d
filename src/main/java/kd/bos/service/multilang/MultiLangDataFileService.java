/*
 * Web API handler that returns one stored locale record of a fixed metadata as an encrypted
 * deployment file. doCustomService first checks the caller's API config and, when
 * org_author_filter is true, a dev portal permission. It then validates unique and tlangs, maps
 * unique to a metadata id, loads the row from t_meta_formdesign_l via readMetaL and wraps it in a
 * DeployMetadata. Any exception becomes a failure result carrying its message.
 */
package kd.bos.service.multilang;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MultiLangDataFileService implements IBillWebApiPlugin {

    private static final String UNIQUE = "unique";

    private static final String FILENAME = "filename";

    private static final Log log = LogFactory.getLog(MultiLangDataFileService.class);

    /**
     * The only unique values accepted; checkUnique and the switch below must list the same names.
     */
    private static final String[] UNIQUE_TYPES = {"BOS_BillFunctionTypes", "FilterMetadata"};

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            String requestUrl = "/app/mdl/MultiLangDataFileService";
            Object objResult = DispatchServiceHelper.invokeService("kd.bos.openapi.servicehelper", "bos", "OpenApiEntityService", "getUserConfig", new Object[]{requestUrl});
            if(objResult instanceof Map){
                Map<String, Object> checkResult = (Map)objResult;
                Object orgAuthorFilter =  checkResult.get("org_author_filter");
                // Permission is checked only when the config returns Boolean true; a missing or
                // non-Map config skips the check.
                if (orgAuthorFilter instanceof Boolean && (Boolean) orgAuthorFilter) {
                    if(!isHasRight()) {
                        return ApiResult.fail(ResManager.loadKDString("未经授权的访问。", "MultiLangDataFileService_2", "bos-mservice-form"));
                    }
                }
            }
            String id;
            Map<String, Object> result = new HashMap<>();
            ParameterUtil util = new ParameterUtil(params);
            String unique = util.getParam(UNIQUE);
            // Read straight from params, unlike unique, and used both as the locale id in the
            // query and in the file name.
            String tlangs = (String) params.get("tlangs");
            if (tlangs == null) {
                return ApiResult.fail(ResManager.loadKDString("更新多语言词条失败 tlangs  is null", "MultiLangDataFileService_0", "bos-mservice-form"));
            }
            // Runs before the switch, so a null or unknown unique ends in
            // InvalidParameterException, reported through the catch block, instead of reaching a
            // switch on null.
            checkUnique(unique);
            switch (unique) {
                case "BOS_BillFunctionTypes":
                    id = "269QKQ0MGDHP";
                    break;
                case "FilterMetadata":
                    id = "269QKQ0Q4X58";
                    break;
                default:
                    throw new InvalidParameterException("error unique");
            }
            DesignFormMetaL meta = readMetaL(id, tlangs);
            // When no row matches, result stays empty but the call still succeeds.
            if (meta != null) {
                DeployMetadata deploy = new DeployMetadata();
                deploy.setMasterId(id);
                deploy.setId(id);
                deploy.setVersion(1);
                deploy.getDesignMetas().add(meta);
                // E.g. unique FilterMetadata and tlangs en_US give FilterMetadata.en_US.dymx.
                DeployFile deployFile = deploy.toDeployFile(unique + "." + tlangs + ".dymx");
                result.put(FILENAME, deployFile.getFileName());
                result.put(UNIQUE, unique);
                result.put("domain", "bos");
                result.put("appId", "sys");
                result.put("version", "1");
                result.put("buildpath", "/MetaData");
                Map<String, String> map = new HashMap<>(16);
                // contents is keyed by the requested locale and holds the deployment file text.
                map.put(tlangs, deployFile.getFileContent());
                result.put("contents", map);
            }
            // The JSON string goes through util.toEncrypt before it is returned.
            return ApiResult.success(util.toEncrypt(SerializationUtils.toJsonString(result)));
        } catch (Exception e) {
            log.error("获取多语言文件失败: ", e);
            return ApiResult.fail(String.format(ResManager.loadKDString("获取多语言文件失败: %s", "MultiLangDataFileService_1", "bos-mservice-form"), e.getMessage()));
        }
    }

    private DesignFormMetaL readMetaL(String id, String lcid) {
        String sql = "select fpkid,fdata,fnumber,fname from t_meta_formdesign_l where fid = ? and flocaleid = ? ";
        List<DesignFormMetaL> list = new ArrayList<>(16);
        // Only the first row is read; any further rows for the same id and locale are ignored.
        DB.query(DBRoute.meta, sql, new Object[]{new SqlParameter(id), new SqlParameter(lcid)}, rs -> {
            if (rs.next()) {
                DesignFormMetaL l = new DesignFormMetaL();
                l.setId(id);
                l.setPkId(rs.getString("fpkid"));
                l.setLocaleId(lcid);
                l.setNumber(rs.getString("fnumber"));
                l.setName(rs.getString("fname"));
                l.setDataXml(rs.getString("fdata"));
                list.add(l);
            }
            return list;
        });
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against UNIQUE_TYPES.
     */
    private void checkUnique(String type) {
        for (String s : UNIQUE_TYPES) {
            if (s.equals(type)) {
                return;
            }
        }
        throw new InvalidParameterException("error unique");
    }
    private boolean isHasRight(){
        long userId = RequestContext.get().getCurrUserId();
        int flag = PermissionServiceHelper.checkPermission(userId, 0, null, "pc_devportal_main","47150e89000000ac");
        // Only a return value of 1 grants access; any other value denies.
        if(flag == 1)
            return true;
        return false;
    }
}
