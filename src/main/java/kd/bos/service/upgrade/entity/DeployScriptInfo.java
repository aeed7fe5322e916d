/*
 * Represents one executed script file as a row of T_BAS_DEPLOYINFODETAIL on the sys.meta route.
 * Four annotated getters cover the columns, and further fields hold the version, app, script,
 * batch and big-table flags, and progress in memory. Static helpers read and prepare the table:
 * existScript lists file names already recorded for an app, checkCreateTable creates the table
 * when it is absent, and checkTableCount reports whether it exists but holds no rows. progVal
 * starts at 0, and finish sets it to 1.
 */
package kd.bos.service.upgrade.entity;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

@DataEntityTypeAttribute(tableName = "T_BAS_DEPLOYINFODETAIL", dbRouteKey = "sys.meta")
public class DeployScriptInfo {
	
	private static final long serialVersionUID = 468123344725928657L;

	private static final Log log = LogFactory.getLog(DeployScriptInfo.class);

	private static final String T_BAS_DEPLOYINFODETAIL = "T_BAS_DEPLOYINFODETAIL";

	private long id;
	
	private long entryId;
	
	private String ver;
	
	private String fileName;
	
	private Date execTime;
	
	private String appId;
	
	private SqlScript sqlScript;
	
	private boolean isBigTable;
	
	private boolean isBatchSql;
	
	/**
	 * Progress as a fraction: 0 until finish sets it to 1; no intermediate value is set in this
	 * class.
	 */
	private BigDecimal progVal = new BigDecimal(0);
	
	public BigDecimal getProgVal(){
	    return this.progVal;
	}
	
	public void finish(){
	    this.progVal = new BigDecimal(1);
	}
	
	/**
	 * Only getId, getEntryId, getFileName and getExecTime carry column annotations, matching the
	 * four columns that createTable defines.
	 */
	@SimplePropertyAttribute(isPrimaryKey = true, alias="FDetailID",dbType=Types.BIGINT)
	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@SimplePropertyAttribute(alias="FENTRYID",dbType=Types.BIGINT)
	public long getEntryId() {
		return entryId;
	}

	public void setEntryId(long entryId) {
		this.entryId = entryId;
	}
	
	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	@SimplePropertyAttribute(alias="FFILENAME",dbType=Types.VARCHAR)
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@SimplePropertyAttribute(alias="FEXECTIME",dbType=Types.DATE)
	public Date getExecTime() {
		return execTime;
	}

	public void setExecTime(Date execTime) {
		this.execTime = execTime;
	}
	
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public SqlScript getSqlScript() {
		return sqlScript;
	}

	public void setSqlScript(SqlScript sqlScript) {
		this.sqlScript = sqlScript;
	}
	
	public boolean isBigTable() {
		return isBigTable;
	}

	public void setBigTable(boolean isBigTable) {
		this.isBigTable = isBigTable;
	}
	
	public boolean isBatchSql() {
		return isBatchSql;
	}

	public void setBatchSql(boolean batchSql) {
		isBatchSql = batchSql;
	}

	/**
     * 查询应用已执行过的脚本文件名列表
     */
    public static List<String> existScript(final DeployAppInfo deployApp) {
        // The app is matched on deployApp.getName().
        final SqlParameter[] sqlParams = { new SqlParameter("FAPPID", Types.VARCHAR, deployApp.getName()) };
        // The inner joins keep only detail rows whose entry belongs to a header row in
        // T_BAS_DEPLOYINFO. Without DISTINCT, a file recorded under several entries appears once
        // per entry.
        final String sql = "select a.FFILENAME from t_bas_deployinfodetail a inner join T_BAS_DEPLOYINFOENTRY b on a.FENTRYID = b.FENTRYID inner join T_BAS_DEPLOYINFO c on b.FID = c.FID where b.FAPPID = ? ";
        return DB.query(DBRoute.meta, sql, sqlParams, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                // Yields an empty list when the app has no recorded scripts.
                final List<String> ret = new ArrayList<String>(10);
                while (rs.next()) {
                    ret.add(rs.getString(1));
                }
                return ret;
            }
        });
    }
	/**
	 * Returns true only when it had to create the table and false when the table already existed;
	 * a failed creation throws KDException instead.
	 */
	public static boolean checkCreateTable() {
		if (!DB.exitsTable(DBRoute.meta, T_BAS_DEPLOYINFODETAIL)){
			//不存在表，创建
			createTable();
			return true;
		}
		return false;
	}

	private static void createTable() {
		// The DDL runs under TX.notSupported, outside any surrounding transaction.
		try (TXHandle handle = TX.notSupported()) {
			String sqlCreateTable = "create table T_BAS_DEPLOYINFODETAIL (FDetailID bigint not null primary key, " +
					"FENTRYID                  bigint               not null, " +
					"FEXECTIME            datetime             not null, " +
					"FFILENAME            varchar(500)         not null ) ";
			DB.execute(DBRoute.meta, sqlCreateTable, (Object[])null);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.bOS,
					new Object[]{ResManager.loadKDString("建表 T_BAS_DEPLOYINFODETAIL 失败",
							"DeployScriptInfo_0", "bos-mservice-form", new Object[0])});
		}
	}

	/**
	 * Returns true only when the table exists and has zero rows; a missing table or any row gives
	 * false.
	 */
	public static boolean checkTableCount() {
		if (!DB.exitsTable(DBRoute.meta, T_BAS_DEPLOYINFODETAIL)){
			log.warn("不存在T_BAS_DEPLOYINFODETAIL表，退出检查...");
			return false;
		}
		final String sqlCount = "select count(a.FDetailID) from t_bas_deployinfodetail a";
		final List<Integer> ret = DB.query(DBRoute.meta, sqlCount, new ResultSetHandler<List<Integer>>() {
			@Override
			public List<Integer> handle(final ResultSet rs) throws Exception {
				final List<Integer> ret = new ArrayList<Integer>(10);
				while (rs.next()) {
					ret.add(rs.getInt(1));
				}
				return ret;
			}
		});
		// A count query returns a single row, so ret normally holds one value; the emptiness check
		// guards the get(0).
		if (!ret.isEmpty() && ret.get(0) == 0) {
			return true;
		}
		return false;
	}
}
