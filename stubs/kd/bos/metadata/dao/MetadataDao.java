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

    /** The design metadata of the id in the category (design row and language rows); metaNotFound without a design row. */
    public static kd.bos.metadata.AbstractMetadata readMeta(String id, MetaCategory category) {
        return new MetadataReader().readMeta(id, category);
    }

    /** The id of the design row of the number in the category, or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return queryString("select FID from " + category.getDesignTable() + " where FNUMBER = ?", number);
    }

    /** The number of the entity design row of the id (a bill's or basedata's form shares its entity's id), or null. */
    public static String getEntityNumberById(String id) {
        return queryString("select FNUMBER from T_META_ENTITYDESIGN where FID = ?", id);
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

    // Deploy rebuild: runtime versions, app runtime rows, caches

    /** The runtime (rebuilt) version of each form number that has one: T_META_FORM's Version row of the current app group. */
    public static java.util.Map<String, String> getRuntimeMetaVersion(List<String> numbers) {
        java.util.Map<String, String> versions = new java.util.HashMap<>();
        if (numbers == null || numbers.isEmpty()) {
            return versions;
        }
        kd.bos.db.SqlBuilder sql = new kd.bos.db.SqlBuilder();
        sql.append("select FNUMBER, FDATA from " + kd.bos.entity.gray.AppGroupUtils.getAppGroupTableName(
                kd.bos.entity.gray.AppGroupUtils.getCurrentAppGroup(), "T_META_FORM") + " where FTYPE = ? and",
                kd.bos.entity.RuntimeMetaType.Version.getValue());
        sql.appendIn("FNUMBER", numbers);
        return DB.query(DBRoute.meta, sql, rs -> {
            while (rs.next()) {
                versions.put(rs.getString(1), rs.getString(2));
            }
            return versions;
        });
    }

    /** Whether a design (merge) version and a runtime version are the same; a form without a runtime version is behind. */
    public static boolean compareRuntimeVersion(String mergeVersion, String runtimeVersion) {
        return runtimeVersion != null && mergeVersion != null && mergeVersion.trim().equals(runtimeVersion.trim());
    }

    /**
     * Rebuilds an app's runtime row (T_META_APPRUNTIME of the group) from its design row
     * (T_META_BIZAPP, its cloud from T_META_BIZCLOUD); a number without a design row throws metaNotFound.
     */
    public static void rebuildRuntimeAppMetaByNumber(String number, String appGroup) {
        String group = appGroup == null ? kd.bos.entity.gray.AppGroupUtils.getCurrentAppGroup() : appGroup;
        String apps = kd.bos.entity.gray.AppGroupUtils.getAppGroupTableName(group, "T_META_BIZAPP");
        String runtime = kd.bos.entity.gray.AppGroupUtils.getAppGroupTableName(group, "T_META_APPRUNTIME");
        Object[] app = DB.query(DBRoute.meta, "select a.FID, a.FSEQ, a.FBIZCLOUDID, c.FNUMBER, a.FDBROUTE, a.FVISIBLE from " + apps
                + " a left join T_META_BIZCLOUD c on c.FID = a.FBIZCLOUDID where a.FNUMBER = ?", new Object[] {number},
                rs -> rs.next() ? new Object[] {rs.getString(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6)} : null);
        if (app == null) {
            throw new kd.bos.exception.KDException(kd.bos.exception.BosErrorCode.metaNotFound,
                    String.format("app %s has no design row in app group %s", number, group));
        }
        try (kd.bos.db.tx.TXHandle h = kd.bos.db.tx.TX.required()) {
            DB.execute(DBRoute.meta, "delete from " + runtime + " where FAPPID = ?", new Object[] {number});
            DB.execute(DBRoute.meta, "insert into " + runtime + " (FAPPID, FID, FSEQ, FCLOUDID, FCLOUDNUM, FDBROUTE, FVISIBLE, FDEPLOYSTATUS) "
                    + "values (?, ?, ?, ?, ?, ?, ?, '1')", new Object[] {number, app[0], app[1], app[2], app[3], app[4], app[5] == null ? "1" : app[5]});
        }
        MetaCacheUtils.removeAppCache(number);
    }

    public static void rebuildRuntimeAppMetaByNumber(String number) {
        rebuildRuntimeAppMetaByNumber(number, null);
    }

    /** Drops the cached runtime metadata of every app (T_META_BIZAPP) of the account. */
    public static void cleanAllAppMetadataCache() {
        List<String> numbers = DB.query(DBRoute.meta, "select FNUMBER from T_META_BIZAPP", rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
        for (String number : numbers) {
            MetaCacheUtils.removeAppCache(number);
        }
    }

    /** Drops the account's cached preinstalled data (cache region "preinsdata"). */
    public static void cleanPreinsdataCache() {
        kd.bos.cache.CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("preinsdata")
                .remove(kd.bos.entity.cache.CacheKeyUtil.getAcctId());
    }
}
