/*
 * Maps a deployment package record onto T_BAS_DEPLOYPACKAGE in the sys.meta database, and holds
 * static helpers that write deployment results and prepare tables. saveDeployPackageInfo looks up
 * a row by primary key. It either inserts the whole object through saveDeployInfo or updates only
 * its result and execution time. saveErrorDeployInfo builds a placeholder when needed and goes
 * through that same path. checkCreateTable creates missing deployment and gray tables and adds two
 * columns when absent, with each DDL statement run while any caller transaction is suspended.
 */
package kd.bos.service.upgrade;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Date;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;

/**
 * @Description 发布包信息
 */
@DataEntityTypeAttribute(tableName = "T_BAS_DEPLOYPACKAGE", dbRouteKey = "sys.meta")
public class DeployPackageInfo {

    /**
     * Leaves every field at its default, with createTime null, for filling the bean through
     * setters.
     */
    public DeployPackageInfo() {
    }

    /**
     * Stamps createTime with the current time. content and isv stay null.
     */
    public DeployPackageInfo(long id, String pkName, int type, String version, int result) {
        this.id = id;
        this.pkName = pkName;
        this.type = type;
        this.version = version;
        this.result = result;
        this.createTime = new Date();
    }

    public DeployPackageInfo(long id, String pkName, int type, String version, int result,
        String content) {
        this(id, pkName, type, version, result);
        this.content = content;
    }

    /**
     * The column mapping is carried by the getter annotations: each alias names a column, and FId
     * is marked as the primary key.
     */
    @SimplePropertyAttribute(alias = "FId", isPrimaryKey = true, dbType = Types.BIGINT)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "fpkname", dbType = Types.VARCHAR)
    public String getPkName() {
        return pkName;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    /**
     * type is an int, but the created column is CHAR(1) with default '3', so only single-digit
     * values fit.
     */
    @SimplePropertyAttribute(alias = "ftype", dbType = Types.CHAR)
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @SimplePropertyAttribute(alias = "fcreatetime", dbType = Types.DATE)
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @SimplePropertyAttribute(alias = "fversion", dbType = Types.VARCHAR)
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * result is also stored in a CHAR(1) column, whose default is '0'.
     */
    @SimplePropertyAttribute(alias = "fresult", dbType = Types.CHAR)
    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * The created FCONTENT column is NOT NULL and has no default, so an insert must supply
     * content.
     */
    @SimplePropertyAttribute(alias = "fcontent", dbType = Types.NCLOB)
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @SimplePropertyAttribute(alias = "fisv", dbType = Types.VARCHAR)
    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    /**
     * Fields follow the accessors. The column mapping is carried by the annotations on the
     * getters, not by these fields.
     */
    private long id;
    private String pkName;
    private int type;
    private Date createTime;
    private String version;
    private int result;
    private String content;
    private String isv;

    // 按主键判断记录是否存在：不存在则新增，存在则更新执行结果
    public static void saveDeployPackageInfo(DeployInfo info, Class<?> type) {

        // The table name comes from the ORM metadata of the given type, not from this class's
        // annotation. So the same method works for any mapped type, such as DeployInfo.
        final IDataEntityType dataType = OrmUtils.getDataEntityType(type);
        // 重试之前有失败的包时，数据库里根据主键更新
        String sql = String.format("select fid from %s where fid = ?", dataType.getAlias());

        // The handler returns 0 when no row matches, so a record whose id is 0 is always treated
        // as new and inserted.
        Long id = DB.query(DBRoute.meta, sql, new Object[] {info.getId()},
                new ResultSetHandler<Long>() {

                    @Override
                    public Long handle(ResultSet rs) throws Exception {
                        if (rs.next()) {
                            return rs.getLong(1);
                        }
                        return 0L;
                    }

                });
        if (id == 0L) {
            // 之前没包，第一次执行zip包更新
            saveDeployInfo(info, type);
        } else {
            // 重试之前有失败的包时，数据库里根据主键更新
            String updSql = String.format(
                    "update %s set fresult = ?,  FEXECTIME = ?  where fid = ?", dataType.getAlias());
            // Only fresult and FEXECTIME change on an existing row. The other values in info are
            // not written.
            DB.execute(DBRoute.meta, updSql, new Object[] {info.getResult(), info.getExecTime(), info.getId()});
        }

    }

    /**
     * Records a failed deployment for taskId. With a null packageInfo it builds a placeholder;
     * otherwise it reuses the given object and overwrites only its result.
     */
    public static void saveErrorDeployInfo(long taskId, String fullVer, DeployInfo packageInfo) {

        if (packageInfo == null) {
            packageInfo = new DeployInfo();
            packageInfo.setId(taskId);
            packageInfo.setExecTime(new Date());
            packageInfo.setFileName(" ");
            packageInfo.setIsv(" ");
            packageInfo.setName(" ");
            packageInfo.setIteration(" ");
            // A blank version becomes "0". Because fullVer itself is reassigned, the log entry
            // below also shows "0". When packageInfo is given, fullVer is logged as passed.
            fullVer = StringUtils.isBlank(fullVer) ? "0" : fullVer;
            packageInfo.setVer(fullVer);
        }
        // The result '0' is set in both cases. The save then goes through the id lookup, so a
        // retried task's existing row is updated rather than duplicated.
        packageInfo.setResult('0');
        saveDeployPackageInfo(packageInfo, packageInfo.getClass());
        DeployLog.info(taskId, fullVer, DeployCategory.Package,
                String.format("save deployinfo %s finish, Deployment errors!", taskId));
    }

    /**
     * Saves the object through BusinessDataWriter using the ORM metadata of type. It does no id
     * lookup of its own; saveDeployPackageInfo does that first.
     */
    public static void saveDeployInfo(Object info, Class<?> type) {
        BusinessDataWriter.save(OrmUtils.getDataEntityType(type), new Object[] {info});
    }

    /**
     * 建表
     * 
     * @return 是否有新建表
     */
    public static boolean checkCreateTable() {
        // Becomes true only when at least one table is created. Adding the FNAME or FVERSION
        // columns does not change it.
        boolean isNewCreated = false;
        if (!DB.exitsTable(DBRoute.meta, "T_BAS_DEPLOYPACKAGE")) {
            createTable();
            isNewCreated = true;
        }
        // 灰度发布表判断
        if (!DB.exitsTable(DBRoute.meta, "T_BAS_GRAYINFO")) {
            createGrayInfoTable();
            isNewCreated = true;
        }
        // 灰度发布表判断
        if (!DB.exitsTable(DBRoute.meta, "T_BAS_GRAYAPP")) {
            createGrayAppTable();
            isNewCreated = true;
        }
        // 灰度对象表
        if (!DB.exitsTable(DBRoute.meta, "T_META_GRAYMETA")) {
            createGrayMetaTable();
            isNewCreated = true;
        } else {
            // An existing T_META_GRAYMETA gets FNAME only if KSQL_USERCOLUMNS does not list it. A
            // table created just above already has the column.
            try (TXHandle h = TX.notSupported();) {
                String addGrayMetaName = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_META_GRAYMETA'"
                        + " AND KSQL_COL_NAME ='FNAME') " + " ALTER TABLE T_META_GRAYMETA"
                        + " ADD (FNAME"
                        + " NVARCHAR(200) DEFAULT ' ' NOT NULL" + " );";
                DB.execute(DBRoute.meta, addGrayMetaName, null);
            }
        }
        // create table t_bas_versioncaption
        if (!DB.exitsTable(DBRoute.meta, "t_bas_versioncaption")) {
            createVersionCaptionTable();
            isNewCreated = true;
        }

        // Runs on every call and adds FVERSION to T_META_FORMDESIGN_L only when missing. Unlike in
        // the create methods, a failure here is not wrapped in KDException.
        try (TXHandle h = TX.notSupported();) {
            String addFormDesignLVersion = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_META_FORMDESIGN_L'"
                    + " AND KSQL_COL_NAME ='FVERSION')"
                    + " ALTER TABLE T_META_FORMDESIGN_L"
                    + " ADD (FVERSION BIGINT DEFAULT 0 NOT NULL);";
            DB.execute(DBRoute.meta, addFormDesignLVersion, null);
        }
        return isNewCreated;
    }

    private static void createTable() {

        // TX.notSupported suspends any caller transaction for the DDL, and try-with-resources ends
        // that scope even when execution fails.
        try (TXHandle h = TX.notSupported();) {
            String sqlCreateTable = "create table T_BAS_DEPLOYPACKAGE (" +
                    "FID bigint not null primary key, " +
                    "FPKNAME              NVARCHAR(50)          not null DEFAULT ' ', " +
                    "FVERSION             varchar(20)           not null DEFAULT ' ', " +
                    "FCONTENT           \tNCLOB          \t\t  not null, " +
                    "FCREATETIME          datetime              not null DEFAULT GETDATE()," +
                    "FTYPE                char(1)               not null DEFAULT '3', " +
                    "FRESULT              char(1)               not null DEFAULT '0', " +
                    "FISV                 varchar(50)           not null DEFAULT ' '" +
                    ") ";

            DB.execute(DBRoute.meta, sqlCreateTable, null);

        } catch (Exception e) {
            // Any failure, including one thrown while closing the transaction handle, is wrapped
            // in a KDException carrying the localized message with the table name.
            throw new KDException(e, BosErrorCode.bOS,
                    new Object[] {getErrMsg("T_BAS_DEPLOYPACKAGE")});
        }
    }

    private static void createGrayInfoTable() {

        try (TXHandle h = TX.notSupported();) {
            String sqlCreateTable = "create table T_BAS_GRAYINFO (" +
                    "FAPPGROUP            varchar(10)          not null primary key," +
                    "FVER                 varchar(20)          not null default ' '," +
                    "FCREATETIME          DATETIME             not null  ," +
                    "FRELEASESTATUS       varchar(2)         not null default '0'," +
                    "FRELEASETIME         datetime             null)";

            DB.execute(DBRoute.meta, sqlCreateTable, null);

        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS,
                    new Object[] {getErrMsg("T_BAS_GRAYINFO")});
        }
    }

    private static void createGrayAppTable() {

        try (TXHandle h = TX.notSupported();) {
            String sqlGrayAppTable = "create table T_BAS_GRAYAPP (" +
                    "FID bigint not null primary key, "
                    + "FAPPGROUP            varchar(10)          not null default ' ',"
                    + "FAPPID               varchar(36)          not null default ' ',"
                    + "FDBVERSION           varchar(18)          not null default ' ',"
                    + "FITERATION           varchar(10)          not null default ' '"
                    + ")";

            DB.execute(DBRoute.meta, sqlGrayAppTable, null);

            // The FAPPGROUP index is built only on the call that creates the table. Once the table
            // exists, checkCreateTable skips this method entirely.
            String indexSql = "CREATE INDEX IDX_BAS_GRAYAPP_APPGROUP ON T_BAS_GRAYAPP(FAPPGROUP)";
            DB.execute(DBRoute.meta, indexSql, null);

        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS,
                    new Object[] {getErrMsg("T_BAS_GRAYAPP")});
        }
    }

    private static void createGrayMetaTable() {

        try (TXHandle h = TX.notSupported();) {
            String sqlGrayMetaTable = "create table T_META_GRAYMETA (" +
                    "FID varchar(36) not null primary key, "
                    + "FNUMBER           varchar(36)          not null default ' ',"
                    + "FNAME           nvarchar(200)          not null default ' ',"
                    + "FMODELTYPE            varchar(50)          not null default ' ',"
                    + "FAPPID               varchar(36)          not null default ' ',"
                    + "FAPPGROUP           varchar(10)          not null default ' '"
                    + ")";

            DB.execute(DBRoute.meta, sqlGrayMetaTable, null);

            // As with T_BAS_GRAYAPP, this index is created only together with the table.
            String indexSql = "CREATE INDEX IDX_META_GRAYMETA_APPGROUP ON T_META_GRAYMETA(FAPPGROUP)";
            DB.execute(DBRoute.meta, indexSql, null);

        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS,
                    new Object[] {getErrMsg("T_META_GRAYMETA")});
        }
    }

    private static void createVersionCaptionTable() {

        try (TXHandle h = TX.notSupported();) {
            // The primary key is the pair (FID, FPRODUCTNAME), so one id can hold a caption for
            // each product name.
            String sqlCaptionTable = "create table t_bas_versioncaption ("
                    + "FID                  bigint               not null default 0,"
                    + "FPRODUCTNAME         nvarchar(100)        not null default ' ',"
                    + "FCAPTION             nvarchar(50)         not null default ' ',"
                    + "constraint PK_T_BAS_VERSIONCAPTION primary key (FID, FPRODUCTNAME)"
                    + ")";

            DB.execute(DBRoute.meta, sqlCaptionTable, null);

        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS,
                    new Object[] {getErrMsg("t_bas_versioncaption")});
        }
    }

    /**
     * Formats the localized table-creation failure message with the table name. Every create
     * method uses it.
     */
    private static String getErrMsg(String tableName) {
        return String.format(ResManager.loadKDString("建表 %s 失败", "DeployPackageInfo_0",
                "bos-mservice-form", new Object[0]), tableName);
    }
}
