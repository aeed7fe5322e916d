/*
 * Runs one batch SQL script, a JSON file of table entries with their rows, against one or more
 * database routes. execute reads and deserializes the file with readSqlFile, and takes every route
 * for db key "all" or a single route otherwise. It checks each route's database type and hands the
 * whole entry list to a BatchExcutorOne for each route that passed. Column describes one column of
 * an entry, and dbrouteErrorLevel decides whether a failed type lookup is recorded as an error or
 * a warning.
 */
package kd.bos.service.upgrade.deploy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.SqlScript;
import kd.bos.util.ExceptionUtils;

/**
 * 读取批量sql的脚本
 */
class DeployBatchSql {

	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

	private static int BATCH_SIZE = 1000;
	
	// 是否把dbroute异常时，信息写到error
	private boolean dbrouteErrorLevel;

	/**
	 * 默认把dbroute异常信息写到warn中
	 */
	public DeployBatchSql() {
	}
	
	/**
	 * Passing true records route type-lookup failures as errors on the result; the no-argument
	 * constructor leaves the flag false, so such failures become warnings.
	 */
	public DeployBatchSql(boolean dbrouteErrorLevel) {
		this.dbrouteErrorLevel = dbrouteErrorLevel;
	}

	/**
	 * 
	 * @param appInfo
	 * @param sqlScript
	 * @param fullVer
	 * @param result
	 * @return true, 可以继续执行, false,不可以继续了
	 * @throws IOException
	 */
	protected boolean execute(DeployAppInfo appInfo, SqlScript sqlScript, String fullVer, DeployResult result) throws IOException{
		// 1.读取文件内容
		List<Map<String, Object>> sqlList = readSqlFile(appInfo.getPkgId(), fullVer, sqlScript, result);
		// Null or empty input counts as success, so deployment continues, unless the file is missing.
		if(sqlList == null || sqlList.isEmpty()) {
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
					String.format(
							ResManager.loadKDString("脚本：%s sql数量为0，退出部署。", "DeployBatchSql_0", BOS_MSERVICE_FORM),
							sqlScript.getName()));
			// A missing file has already been added as an error by readSqlFile, and returning
			// false here reports that deployment should not continue.
			return new File(sqlScript.getFilePath()).isFile();
		}
		// 2.获取数据库路由key
		Map<String, DBRoute> dbRoutes = new HashMap<>();
		// 全库的需要按路由来
		if("all".equalsIgnoreCase(sqlScript.getDbKey())) {
			// For "all", compared case-insensitively, the map comes from the deploy info;
			// otherwise the script's db key becomes the route key of one new route.
			dbRoutes = appInfo.getDeployInfo().getAllDBRoutes();
		}else {
			// 指定库的只有一个库
			dbRoutes.put(sqlScript.getDbKey(), new DBRoute(sqlScript.getDbKey()));
		}
		DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
				String.format(ResManager.loadKDString("deploy script: %1$s  即将在%2$s个库执行 .",
						"DeplayDataModelBase_14", BOS_MSERVICE_FORM),
						sqlScript.getName(), dbRoutes.size()));

		boolean success = true;
		// 全库按路由来
		for (DBRoute dbRoute : dbRoutes.values()) {
			DBType dbType = null;
			// A thrown lookup is only logged; dbType stays null, and the check below then marks
			// the run unsuccessful and skips this route.
			try {
				dbType = DB.getDBType(dbRoute);
			} catch (Exception e) {
				String stackMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
				String msg = String.format(ResManager.loadKDString(
						"获取DBType出错，DBRouteKey: %1$s , script: %2$s, 错误信息：%3$s ----，%4$s堆栈：%5$s",
						"DeplayDataModelBase_15", BOS_MSERVICE_FORM), dbRoute.getRouteKey(), sqlScript.getName(),
						e.getMessage(), System.lineSeparator(), stackMsg);
				if (dbrouteErrorLevel) {
					result.addError(msg);
					DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg, e);
				} else {
					result.addWarn(msg);
					DeployLog.warn(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg);
				}
			}
			if (dbType == null) {
				String sqlStr = sqlScript.getFilePath();
				DeployLog.warn(appInfo.getPkgId(), fullVer, DeployCategory.Script, String
						.format(ResManager.loadKDString("获取DBType为空，DBRouteKey: %1$s , script: %2$s , sql: %3$s",
								"DeplayDataModelBase_16", BOS_MSERVICE_FORM), dbRoute.getRouteKey(),
								sqlScript.getName(), sqlStr));
				// One route without a type makes the whole call return false, but the remaining
				// routes are still processed.
				success = false;
				continue;
			}

			IBatchExcutor batchExcutor = new BatchExcutorOne();
			// Exceptions from the executor are not caught here, so a failing route ends execute
			// and leaves any remaining routes unprocessed.
			batchExcutor.batchInsert(appInfo.getPkgId(), fullVer, sqlList, dbRoute);
		}
		return success;
	}
	

	/**
	 * 读取sql内容
	 */
	private List<Map<String, Object>> readSqlFile(long pkgId, String fullVer, SqlScript sqlScript, DeployResult result)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		File file = new File(sqlScript.getFilePath());
		// 判断文件是否存在
		if (file.isFile() && file.exists()) {
			try (FileInputStream inputStream = new FileInputStream(file);
					InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
					BufferedReader br = new BufferedReader(reader);) {
				String line = null;
				while ((line = br.readLine()) != null) {
					// Lines are trimmed and joined with no separator, so the JSON may span several
					// lines, but a line break inside a string value is dropped along with the
					// whitespace around it.
					sb.append(line.trim());
				}
			}
		} else {
			String msg = String.format(
					ResManager.loadKDString("文件%s不存在！", "DeplayDataModelBase_21", BOS_MSERVICE_FORM),
					sqlScript.getFilePath());
			result.addError(msg);
			DeployLog.error(pkgId, fullVer, DeployCategory.Script, msg, null);
		}
		if(sb.length() <= 0) {
			return new ArrayList<>(0);
		}
		// 反序列化成sql模板
		return (List<Map<String, Object>>)SerializationUtils.fromJsonString(sb.toString(), List.class);
	}
	
	/**
	 * 列信息<br/>
	 * 通过列的信息，拼装sql语句
	 */
	static class Column {
		private String name;
		// 列类型
		private int type;
		// 值的下标
		private int index;

		public Column() {
		}

		public Column(String name, int type, int index) {
			this.name = name;
			this.type = type;
			this.index = index;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

	}


	public boolean isDbrouteErrorLevel() {
		return dbrouteErrorLevel;
	}


	public void setDbrouteErrorLevel(boolean dbrouteErrorLevel) {
		this.dbrouteErrorLevel = dbrouteErrorLevel;
	}

}
