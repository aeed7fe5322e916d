package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;

/**
 * Stand-in of the platform's metadata DAO, over the design tables: T_META_FORMDESIGN,
 * T_META_ENTITYDESIGN, T_META_BIZAPP (apps) and T_META_BIZUNITREL (business unit of a form).
 */
public class MetadataDao {

    private static String queryString(String sql, Object... params) {
        return DB.query(DBRoute.meta, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The number of a form (or, failing that, an entity) design row. */
    public static String getNumberById(String id) {
        String number = queryString("select FNUMBER from T_META_FORMDESIGN where FID = ?", id);
        return number != null ? number : queryString("select FNUMBER from T_META_ENTITYDESIGN where FID = ?", id);
    }

    public static String getAppIdByFormId(String formId) {
        return queryString("select FBIZAPPID from T_META_FORMDESIGN where FID = ?", formId);
    }

    public static String getUnitIdFromUnitrel(String formId) {
        return queryString("select FBIZUNITID from T_META_BIZUNITREL where FBIZOBJID = ?", formId);
    }

    public static String getAppNumberByAppId(String appId) {
        return queryString("select FNUMBER from T_META_BIZAPP where FID = ?", appId);
    }

    /**
     * The deploy metadata of a business object extension: its form design row and, for a bill,
     * the entity design row of the same id; null when the form has no design row.
     */
    public static DeployMetadata getBizObjExtMetadata(String formId) {
        DesignFormMeta form = (DesignFormMeta) BusinessDataReader.read(formId, OrmUtils.getDataEntityType(DesignFormMeta.class), false);
        if (form == null) {
            return null;
        }
        DeployMetadata deploy = new DeployMetadata();
        deploy.setId(formId);
        deploy.setBizappId(form.getBizappId());
        deploy.setBizunitId(getUnitIdFromUnitrel(formId));
        deploy.setMasterId(form.getMasterId() == null ? formId : form.getMasterId());
        deploy.setVersion(form.getVersion());
        deploy.getDesignMetas().add(form);
        if (formId.equals(form.getEntityId())) {
            Object entity = BusinessDataReader.read(formId, OrmUtils.getDataEntityType(DesignEntityMeta.class), false);
            if (entity != null) {
                deploy.getDesignMetas().add((AbstractDesignMeta) entity);
            }
        }
        return deploy;
    }

    /** The app's deploy file: the dcxml of its forms' design rows; none for an app without forms. */
    public static List<DeployFile> getAppDeployFile(String appId) {
        List<String> formIds = DB.query(DBRoute.meta, "select FID from T_META_FORMDESIGN where FBIZAPPID = ? order by FNUMBER",
                new Object[] {appId}, rs -> {
                    List<String> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                    return ids;
                });
        List<DeployFile> files = new ArrayList<>(1);
        if (formIds.isEmpty()) {
            return files;
        }
        DeployMetadata deploy = new DeployMetadata();
        deploy.setId(appId);
        deploy.setBizappId(appId);
        deploy.setMasterId(appId);
        for (Object form : BusinessDataReader.load(formIds.toArray(), OrmUtils.getDataEntityType(DesignFormMeta.class))) {
            deploy.getDesignMetas().add((AbstractDesignMeta) form);
        }
        DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        serializer.setIndent(true);
        serializer.setNewlines(true);
        String number = getAppNumberByAppId(appId);
        files.add(new DeployFile((number == null ? appId : number) + ".app", serializer.serializeToString(deploy, null)));
        return files;
    }
}
