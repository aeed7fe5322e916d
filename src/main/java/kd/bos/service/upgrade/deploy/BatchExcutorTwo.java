/*
 * Writes batch-script rows into one database route by first deleting rows that match each row's
 * key and then inserting the full rows. batchInsert walks the list of script entries in order. For
 * each entry it builds column descriptors with parseColumns, derives an INSERT template with
 * getInsertSql and a DELETE template with getDeleteSql, converts every row's values with
 * parseValue, and runs both batches. The first failing entry stops the loop and its exception
 * leaves the method.
 */
package kd.bos.service.upgrade.deploy;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.deploy.DeployBatchSql.Column;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.util.ExceptionUtils;

/**
 * 
 * 实现方式二, 先删除,再插入
 */
class BatchExcutorTwo implements IBatchExcutor {

	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

	/**
	 * Used only as the starting capacity of the per-entry parameter lists; every row of an entry
	 * still goes to the database in a single executeBatch call, whatever the row count.
	 */
	private static final int BATCH_SIZE = 1000;

	@Override
	public void batchInsert(long taskId, String fullVer, List<Map<String, Object>> sqlList, DBRoute dbRoute) {
		// 开始执行
		long start = System.currentTimeMillis();
		// 1-based number of the entry being processed; it is only incremented after an entry
		// finishes, so the failure log reports the number of the entry that broke.
		int index = 1;
		// Sum of rows read across all entries, added before each entry runs, reported in the
		// closing log line.
		int totalCount = 0;
		String iSql, dSql;
		for(Map<String, Object> map : sqlList) {
			try {
				// 1.拼装sql
				String table = (String)map.get("table");
				String columnStr = (String)map.get("columns");
				// 拼装对象
				List<Column> columns = parseColumns(columnStr);
				iSql = getInsertSql(table, columns);
				@SuppressWarnings("unchecked")
				List<Integer> primaryKey = (List<Integer>)map.get("pk");
				// A key is required because the delete step matches existing rows only by these
				// row positions; an absent or empty pk list aborts the whole call through the
				// catch below.
				if(primaryKey == null || primaryKey.isEmpty()) {
					throw new KDException(
							String.format(
									ResManager.loadKDString("批量脚本定义主键不能为空table:%s ",
											"DeployBatchSql_1", BOS_MSERVICE_FORM),
									table));
						
				}
				// 拼装删除sql
				dSql = getDeleteSql(table, columns, primaryKey);
				DeployLog.info(taskId, fullVer, DeployCategory.Script,
						String.format(
								ResManager.loadKDString(
										"开始执行第%1$s批sql，insert模板：%2$s， delete模板：%3$s，primaryKey:%4$s",
										"DeployBatchSql_2", BOS_MSERVICE_FORM),
								index, iSql, dSql, SerializationUtils.toJsonString(primaryKey)));
						
				// 2.删除与插入
				@SuppressWarnings("unchecked")
				List<List<Object>> params = (ArrayList<List<Object>>)map.get("params");
				int count = params.size();
				totalCount += count;
				DeployLog.info(taskId, fullVer, DeployCategory.Script,
						String.format(ResManager.loadKDString("本次读取到数据：%1$s条，dbRoute:%2$s",
								"DeployBatchSql_3", BOS_MSERVICE_FORM),
								count, dbRoute.getRouteKey()));
						
				long batchStart = System.currentTimeMillis();
				final List<Object[]> parseParams = new ArrayList<>(BATCH_SIZE);
				final List<Object[]> ids = new ArrayList<>(BATCH_SIZE);
				// Each row yields two arrays: the key values picked by pk position, bound as read
				// without type conversion, and the insert values in column order, converted by
				// parseValue. Example: columns "fid,famt:decimal", pk [0], row ["A1","5"] gives
				// key ["A1"] and insert values ["A1", BigDecimal 5].
				params.forEach(param -> {
					List<Object> idParam = new ArrayList<>(primaryKey.size());
					List<Object> insertParams = new ArrayList<>(param.size());
					for(Integer idx : primaryKey) {
						idParam.add(param.get(idx));
					}
					ids.add(idParam.toArray(new Object[idParam.size()]));
					columns.forEach(column -> {
						int colIdx = column.getIndex();
						int colType = column.getType();
						// 转换类型
						Object value = param.get(colIdx);
						insertParams.add(parseValue(value, colType));
					});
					parseParams.add(insertParams.toArray(new Object[insertParams.size()]));
				});
				long parseEnd = System.currentTimeMillis();
				DeployLog.info(taskId, fullVer, DeployCategory.Script, String
						.format(ResManager.loadKDString("解析参数耗时：%s", "DeployBatchSql_4", BOS_MSERVICE_FORM), parseEnd - batchStart));

				// Delete and insert run under the same handle from TX.requiresNew, so rows whose
				// key already exists are removed before the rows are written again.
				try (TXHandle txHandle = TX.requiresNew()) {
					DB.executeBatch(dbRoute, dSql, ids);
					long dsEnd = System.currentTimeMillis();
					DeployLog.info(taskId, fullVer, DeployCategory.Script, String.format(
							ResManager.loadKDString("本次批量删除耗时：%s", "DeployBatchSql_5", BOS_MSERVICE_FORM),
							dsEnd - parseEnd));
					DB.executeBatch(dbRoute, iSql, parseParams);
					long insEnd = System.currentTimeMillis();
					DeployLog.info(taskId, fullVer, DeployCategory.Script, String.format(
							ResManager.loadKDString("本次批量插入耗时：%s", "DeployBatchSql_6", BOS_MSERVICE_FORM),
							insEnd - dsEnd));
				}
				long batchEnd = System.currentTimeMillis();
				DeployLog.info(taskId, fullVer, DeployCategory.Script,
						String.format(ResManager.loadKDString("第%1$s批执行结束，耗时：%2$s ms",
								"DeployBatchSql_7", BOS_MSERVICE_FORM),
								index, batchEnd - batchStart));
				index++;
			} catch (Exception e) {
				// Any failure, including ones from parseValue or the checks above, is logged with
				// its stack trace and rethrown unchanged, so later entries never run while earlier
				// ones have already executed; throw e compiles without a throws clause because
				// only unchecked exceptions can reach this catch.
				String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
				DeployLog.info(taskId, fullVer, DeployCategory.Script,
						String.format(ResManager.loadKDString("第%1$s批执行失败，堆栈：%2$s",
								"DeployBatchSql_8", BOS_MSERVICE_FORM),
								index, msg));
				// 抛出异常
				throw e;
			}
		}
				
		long end = System.currentTimeMillis();
		DeployLog.info(taskId, fullVer, DeployCategory.Script,
				String.format(ResManager.loadKDString("本次脚本执行结束，插入数共：%1$s条，耗时：%2$s ms",
						"DeployBatchSql_9", BOS_MSERVICE_FORM),
						totalCount, end - start));
	}
	
	/**
	 * 根据类型转换值
	 */
	private Object parseValue(Object value, int colType) {
		// Type codes come from parseColumns: 12 is assigned for ":date", 14 for ":decimal", and
		// any other code falls to default and the value is returned unchanged.
		switch(colType) {
		case 12: // 日期类型
			// 日期类型
			SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.getDefault());
			try {
				// Blank values (null or empty text) are kept as they are; other values are parsed
				// from their text with the pattern above, and a ParseException becomes a
				// RuntimeException that aborts the current entry in batchInsert.
				value = StringUtils.isBlank(value) ? value : sFormat.parse(value.toString());
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
			break;
		case 14: // 数值类型
			// 转换成precision
			value = value == null ? new BigDecimal("0.00") : new BigDecimal(value.toString());
			break;
		default: 
			break;
		}
		return value;
	}
	
	/**
	 * 获取insert语句
	 */
	private String getInsertSql(String table, List<Column> columns) {
		/*
		 * 模版：
		 * INSERT INTO table(col1,col2,col3,col4,column5)   
    			VALUES(value1,value2,value3,value4,value5);   
		 */
		if(StringUtils.isBlank(table) || columns==null || columns.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("表名或列名不能为空", "DeployBatchSql_10", BOS_MSERVICE_FORM));
		}
		StringBuilder sb = new StringBuilder();
		// Example: table t with columns fid, famt yields "INSERT INTO t( fid,famt)VALUES( ?,?) ",
		// with one placeholder per column in the same order as the converted row values.
		sb.append("INSERT INTO ").append(table).append("(");
		StringBuilder fieldSb = new StringBuilder(" ");
		StringBuilder valuesSb = new StringBuilder(" ");
		for(Column column : columns) {
			fieldSb.append(column.getName()).append(",");
			valuesSb.append("?,");
		}
		String fieldStr = fieldSb.toString();
		// Drops the trailing comma left by the loop; the leading space from the builder's seed
		// stays.
		fieldStr = fieldStr.substring(0, fieldStr.length() -1);
		String valuesStr = valuesSb.toString();
		valuesStr = valuesStr.substring(0, valuesStr.length() -1);
		sb.append(fieldStr).append(")")
			.append("VALUES(").append(valuesStr).append(") ");
		return sb.toString();
	}
	
	
	/**
	 * 获取删除sql
	 */
	private String getDeleteSql(String table, List<Column> columns, List<Integer> primaryKey) {
		/*
		 * 模版：
		 * DELETE FROM table_name WHERE column1 = value1 and column2 = value2;
		 */
		if(StringUtils.isBlank(table) || columns==null || columns.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("表名或列名不能为空", "DeployBatchSql_10", BOS_MSERVICE_FORM));
		}
		StringBuilder deleteSb = new StringBuilder("DELETE FROM ");
		deleteSb.append(table);
		deleteSb.append(" WHERE ");
		int i = 0;
		// Key positions index the column list, which lines up with row positions because
		// parseColumns numbers columns in order. With pk [0,1] and columns fid,fseq this gives
		// "DELETE FROM t WHERE fid = ?  and fseq = ? ;". A key position beyond the column count
		// throws IndexOutOfBoundsException.
		for(Integer idx : primaryKey) {
			if(i > 0) {
				deleteSb.append(" and ");
			}
			Column column = columns.get(idx);
			deleteSb.append(column.getName()).append(" = ? ");
			i++;
		}
		deleteSb.append(';');
		return deleteSb.toString();
	}
	
	/**
	 * 解析列类型<br/>
	 * 列类型: 目前支持:date, decimal<br/>
	 * @param columnStr 列的字符串
	 * @return 列对象
	 */
	private List<Column> parseColumns(String columnStr) {
		List<Column> columns = new ArrayList<>(10);
		// A blank string gives an empty list, which getInsertSql then rejects.
		if(StringUtils.isBlank(columnStr)) {
			return columns;
		}
		String[] columnArr = columnStr.split(",");
		int index = 0;
		for(String s : columnArr) {
			String name = s;
			// 未指定类型时按原值处理
			int type = 1111;
			// An entry like "famt:decimal" splits into name and type word. An entry without a
			// colon, or with a type word other than date or decimal, keeps code 1111, so its value
			// passes through parseValue unconverted.
			if (s.indexOf(":") != -1) {
				// columnName:type
				String[] array = s.split(":");
				name = array[0];
				switch (array[1]) {
				case "date":
					type = 12;
					break;
				case "decimal":
					type = 14;
					break;
				default:
				}
			}
			// index is the entry's position in the comma list, which is also where each row holds
			// this column's value.
			columns.add(new Column(name, type, index));
			index++;
		}
		return columns;
	}
}
