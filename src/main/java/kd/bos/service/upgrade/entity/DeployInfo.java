/*
 * Maps a deployment record to table T_BAS_DEPLOYINFO through ORM attributes on its getters and
 * holds the apps it covers in an insertion-ordered map. Overall progress is derived from those
 * apps' progress and cached. Database routes for the current account are gathered once and then
 * reused while any exist. Static helpers create the table when it is missing and migrate rows from
 * T_BAS_SQLVERSION into deploy, app and script records. A flag read at class load, and read again
 * on configuration change, decides whether that migration takes every row or only version 1.0
 * rows.
 */
package kd.bos.service.upgrade.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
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
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/*
 * 部署信息实体
 */
@DataEntityTypeAttribute(tableName = "T_BAS_DEPLOYINFO", dbRouteKey = "sys.meta")
public class DeployInfo {
    /**
     * Read by upgradeData10 to choose between migrating all rows and only FVER '1.0' rows; it is
     * false unless the property parses as "true" ignoring case, so a missing property leaves it
     * false.
     */
    private static boolean upgradeAll = false;
    private static final String DEPLOY_SQLVSERSION_UPGRADE_ALL = "deploy.sqlvsersion.upgrade.all";
    static {
        upgradeAll = Boolean.parseBoolean(System.getProperty(DEPLOY_SQLVSERSION_UPGRADE_ALL));

        ConfigurationUtil.observeChange(DEPLOY_SQLVSERSION_UPGRADE_ALL, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // The listener does not use newValue but reads the system property again, so the
                // flag follows whatever System.getProperty returns when the change notice arrives.
                upgradeAll = Boolean.parseBoolean(System.getProperty(DEPLOY_SQLVSERSION_UPGRADE_ALL));
            }
        });
    }
    //部署记录表
    protected static final String T_BAS_DEPLOYINFO = "T_BAS_DEPLOYINFO";

    //主键
    private long id;

    //名称
    private String name;

    //数据版本
    private String ver;

    //迭代号
    private String iteration;

    //补丁号
    private String patch;

    //执行时间
    private Date execTime;

    //文件名
    private String fileName;

    //产品标识
    private String isv;

    //部署结果
    private char result;

    //描述
    private String description;

    //产品号
    private String productNumber;

    //部署单Id
    private long deployPackageId;

    //是否为回退
    private boolean isUndo;

    /**
     * Cache filled by getAllDBRoutes, keyed by a dotted string of database type, host, port,
     * instance and user.
     */
    Map<String, DBRoute> dbRoutes = new HashMap<>();

    /**
     * Last computed overall progress; once it equals 1, getProgVal returns it without recomputing.
     */
    BigDecimal progVal = new BigDecimal(0);
    /**
     * Averages the progress of all apps in appMap and stores the average in progVal. An empty app
     * map yields 1 without changing progVal. Once progVal equals 1 by compareTo, which ignores
     * scale so 1.0000000000 counts, later calls return it unchanged even if apps are added
     * afterwards.
     */
    public BigDecimal getProgVal() {
        if(progVal.compareTo(new BigDecimal(1))==0){
            return progVal;
        }
        if (appMap.size() == 0) {
            return new BigDecimal(1);
        }
        BigDecimal sum = new BigDecimal(0);
        for (DeployAppInfo appInfo : appMap.values()) {
            // Each app adds its own progress, and the sum is divided by the app count below. For
            // example, with two apps at 1 and 0.5, the result is 1.5 / 2 = 0.75.
            if(appInfo.getProgVal().compareTo(new BigDecimal(1))==0){
                // Adding a fresh 1 instead of the app's own value keeps a finished app's share at
                // exactly 1 whatever scale its value carries.
                sum=sum.add(new BigDecimal(1));
            }else{
                sum = sum.add(appInfo.getProgVal());
            }
        }
        // Ten decimal places with half-even rounding: three apps at 1, 1 and 0 give 2 / 3 =
        // 0.6666666667, and all apps finished give 1.0000000000, which still compares equal to 1
        // on the next call.
        progVal=sum.divide(new BigDecimal(appMap.size()), 10, RoundingMode.HALF_EVEN);
        return progVal;
    }
    /**
     * Setting exactly 1 freezes getProgVal at that value; any other value is overwritten by the
     * next getProgVal call whenever the app map is not empty.
     */
    public void setProgVal(BigDecimal progVal) {
        this.progVal = progVal;
    }
    /**
     * Apps keyed by name, iterated in the order each name was first added.
     */
    private Map<String, DeployAppInfo> appMap = new LinkedHashMap<>();

    /**
     * Primary key column FID; upgradeData10 fills it from DB.genGlobalLongId.
     */
    @SimplePropertyAttribute(isPrimaryKey = true, alias = "FID", dbType = Types.BIGINT)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FNAME", dbType = Types.VARCHAR)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @SimplePropertyAttribute(alias = "FVER", dbType = Types.VARCHAR)
    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    @SimplePropertyAttribute(alias = "FITERATION", dbType = Types.VARCHAR)
    public String getIteration() {
        return iteration;
    }

    public void setIteration(String iteration) {
        this.iteration = iteration;
    }

    public String getPatch() {
        return patch;
    }

    public void setPatch(String patch) {
        this.patch = patch;
    }

    public String getFullVer() {
        return String.format("%s.%s.%s", ver, iteration, patch);
    }

    @SimplePropertyAttribute(alias = "FEXECTIME", dbType = Types.DATE)
    public Date getExecTime() {
        return execTime;
    }

    public void setExecTime(Date execTime) {
        this.execTime = execTime;
    }

    @SimplePropertyAttribute(alias = "FFILENAME", dbType = Types.VARCHAR)
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @SimplePropertyAttribute(alias = "FISV", dbType = Types.VARCHAR)
    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    /**
     * Single-character column FRESULT; upgradeData10 writes '1' for every migrated record.
     */
    @SimplePropertyAttribute(name = "Result", alias = "FRESULT", dbType = Types.CHAR)
    public char getResult() {
        return result;
    }

    public void setResult(char result) {
        this.result = result;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 部署单Id
     */
    @SimplePropertyAttribute(alias = "FDPKGID", dbType = Types.BIGINT)
    public long getDeployPackageId() {
        return deployPackageId;
    }

    public void setDeployPackageId(long deployPackageId) {
        this.deployPackageId = deployPackageId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public boolean isUndo() {
        return isUndo;
    }

    public void setUndo(boolean isUndo) {
        this.isUndo = isUndo;
    }

    /**
     * Returns the live map, so changes made through it also change what getProgVal averages.
     */
    public Map<String, DeployAppInfo> getApp() {
        return appMap;
    }

    /**
     * Keyed by app name: a second app with the same name replaces the first but keeps the first
     * one's place in iteration order, and the progress average still counts it once.
     */
    public void addApp(DeployAppInfo app) {
        appMap.put(app.getName(), app);
    }

    /**
     * 获取全部的DBRoute信息
     */
    public Map<String, DBRoute> getAllDBRoutes() {
        // The cache is reused only when non-empty; if no instance has a route key, every call
        // queries the account again. A RequestContext carrying an account id must be present.
        if (dbRoutes.size() > 0) {
            return dbRoutes;
        }
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        List<DBInstance> dbs = account.getDBInstanceList(false);

        for (DBInstance dbInstance : dbs) {
            // Instances that match on type, host, port, instance name and user share one key, so
            // only the first such instance's route is kept.
            String insid = String.format("%s.%s.%s.%s.%s", dbInstance.getDbtype(), dbInstance.getDbip(), dbInstance.getDbport(), dbInstance.getDBInsatnce(), dbInstance.getDbuser());
            if (dbRoutes.containsKey(insid)) {
                continue;
            }
            // Instances with a blank route key get no entry.
            if (StringUtils.isNotBlank(dbInstance.getRouteKey())) {
                dbRoutes.put(insid, new DBRoute(dbInstance.getRouteKey()));
            }
        }
        return dbRoutes;
    }


    /**
     * Returns true only when this call found the table missing and created it; false means it
     * already existed.
     */
    public static boolean checkCreateTable() {
        if(!DB.exitsTable(DBRoute.meta, T_BAS_DEPLOYINFO)){
            createTable();
            return true;
        }
        return false;
    }

    private static void createTable(){
        try(TXHandle h = TX.notSupported()) {
            // Every column is not null; FITERATION defaults to a single space and FDPKGID to 0, so
            // inserts that omit them still succeed.
            String sqlCreateTable = "create table " + T_BAS_DEPLOYINFO + " (" +
                    "FID bigint not null primary key, " +
                    "FNAME                varchar(50)          not null, " +
                    "FVER                 varchar(10)          not null, " +
                    "FITERATION           varchar(10)          not null default ' ', " +
                    "FEXECTIME            datetime             not null, " +
                    "FFILENAME            varchar(500)         not null, " +
                    "FRESULT              char(1)              not null, " +
                    "FISV                 varchar(50)          not null, " +
                    "FDPKGID              bigint               default 0 not null " +
                    ") ";
            DB.execute(DBRoute.meta, sqlCreateTable, null);
        } catch (Exception e) {
            // Any exception from the DDL is rethrown as a KDException that carries the cause and a
            // localized message.
            throw new KDException(e, BosErrorCode.bOS, ResManager.loadKDString("建表 T_BAS_DEPLOYINFO 失败", "DeployInfo_0", "bos-mservice-form"));
        }
    }

    /**
     * 数据升级
     */
    public static void upgradeData10() {
        // Each old script-version row names a package, an app id and a script file; without the
        // upgradeAll flag only rows at version '1.0' are read.
        String sql = "select FID, FVER, FFILENAME, EXECTIME, FAPPID, PKNAME from T_BAS_SQLVERSION where FVER = '1.0' ";
        if (upgradeAll) {
            sql = "select FID, FVER, FFILENAME, EXECTIME, FAPPID, PKNAME from T_BAS_SQLVERSION";
        }
        Map<Long, Map<String, Object>> res = DB.query(DBRoute.meta, sql, new ResultSetHandler<Map<Long, Map<String, Object>>>() {
            @Override
            public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
                // Rows are keyed by FID, so if two rows share an FID only the last one read is
                // kept.
                Map<Long, Map<String, Object>> res = new HashMap<Long, Map<String, Object>>(16);
                while (rs.next()) {
                    Map<String, Object> dataMap = new HashMap<String, Object>();

                    long id = rs.getLong(1);
                    dataMap.put("FID", id);
                    dataMap.put("FVER", rs.getString(2));
                    dataMap.put("FFILENAME", rs.getString(3));
                    dataMap.put("EXECTIME", rs.getTimestamp(4));
                    dataMap.put("FAPPID", rs.getString(5));
                    dataMap.put("PKNAME", rs.getString(6));
                    res.put(id, dataMap);
                }
                return res;
            }
        });

        // Each map dedupes by its key: one DeployInfo per package name, one DeployAppInfo per app
        // id and one DeployScriptInfo per file name. res is a HashMap, so which row creates a
        // record first, and supplies its version and time, does not follow the query order.
        Map<String, DeployInfo> deployInfoMap = new HashMap<String, DeployInfo>();
        Map<String, DeployAppInfo> deployAppInfoMap = new HashMap<String, DeployAppInfo>();
        Map<String, DeployScriptInfo> deployScriptInfoMap = new HashMap<String, DeployScriptInfo>();
        for (Map.Entry<Long, Map<String, Object>> entry : res.entrySet()) {
            String pkName = (String)entry.getValue().get("PKNAME");
            String ver = (String)entry.getValue().get("FVER");
            Date execTime = (Date)entry.getValue().get("EXECTIME");
            // The first row of a package builds its deploy record with a new global id; later rows
            // of that package reuse it.
            DeployInfo dpi = deployInfoMap.get(pkName);
            if(dpi==null){
                dpi = new DeployInfo();
                dpi.setId(DB.genGlobalLongId());
                dpi.setName(pkName);
                dpi.setVer(ver);
                // A blank iteration and ISV fill the not-null FITERATION and FISV columns, matching
                // FITERATION's default value of ' '.
                dpi.setIteration(" ");
                dpi.setIsv(" ");
                dpi.setExecTime(execTime);
                dpi.setFileName(pkName);
                dpi.setResult('1');
                deployInfoMap.put(pkName, dpi);
            }

            String app = (String)entry.getValue().get("FAPPID");
            // An app id containing a dash keeps only the part after the first dash, so "abc-def"
            // becomes "def" and "a-b-c" becomes "b"; an id without a dash is used whole.
            String[] appIdParts = app.split("-");
            if (appIdParts.length > 1) {
                app = appIdParts[1];
            }
            // Apps are keyed by app id alone, not by package, so an app found under two packages
            // gets one record linked to whichever package's row came first.
            DeployAppInfo appInfo = deployAppInfoMap.get(app);
            if(appInfo==null){
                appInfo = new DeployAppInfo(app, "");
                appInfo.setId(DB.genGlobalLongId());
                appInfo.setPkgId(dpi.getId());
                appInfo.setPkgName(pkName);
                appInfo.setVer(ver);
                deployAppInfoMap.put(app, appInfo);
            }
            String fileName = (String)entry.getValue().get("FFILENAME");
            // Scripts are keyed by file name alone and link to their app record through
            // setEntryId, using that app record's generated id.
            DeployScriptInfo scriptInfo = deployScriptInfoMap.get(fileName);
            if(scriptInfo==null){
                scriptInfo = new DeployScriptInfo();
                scriptInfo.setId(DB.genGlobalLongId());
                scriptInfo.setEntryId(appInfo.getId());
                scriptInfo.setAppId(app);
                scriptInfo.setFileName(fileName);
                scriptInfo.setExecTime(execTime);
                scriptInfo.setVer(ver);
                deployScriptInfoMap.put(fileName, scriptInfo);
            }
        }

        // The ORM entity types come from the annotated classes and tell BusinessDataWriter which
        // table and columns each object goes to.
        IDataEntityType deployInfoType = OrmUtils.getDataEntityType(DeployInfo.class);
        IDataEntityType appInfoType = OrmUtils.getDataEntityType(DeployAppInfo.class);
        IDataEntityType scriptInfoType = OrmUtils.getDataEntityType(DeployScriptInfo.class);
        // The three saves run in one new transaction scope in the order deploy records, app
        // records, then script records. Any failure is rethrown as a KDException with a localized
        // message.
        try(TXHandle h = TX.requiresNew()) {
            BusinessDataWriter.save(deployInfoType, deployInfoMap.values().toArray());
            BusinessDataWriter.save(appInfoType, deployAppInfoMap.values().toArray());
            BusinessDataWriter.save(scriptInfoType, deployScriptInfoMap.values().toArray());
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, ResManager.loadKDString("保存升级数据失败！", "DeployInfo_1", "bos-mservice-form"));
        }
    }
}
