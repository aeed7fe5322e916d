/*
 * Runs a deployment script given as a list of batches. Each batch is a map holding a column spec,
 * insert and delete SQL templates, and their parameter rows. Every batch is validated, its insert
 * rows are reordered and type-converted by the column spec, and then its delete and insert run as
 * two JDBC batches inside a fresh transaction. Batches run in list order; the first failure is
 * logged with its batch number and rethrown, so later batches never run, while earlier ones have
 * already run in their own transactions. Timings and row counts go to DeployLog under the Script
 * category.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.util.ExceptionUtils;

class BatchExcutorOne implements IBatchExcutor {

    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

    @Override
    public void batchInsert(long taskId, String fullVer, List<Map<String, Object>> sqlList, DBRoute dbRoute) {
        long start = System.currentTimeMillis();
        // index is the 1-based batch number used in messages; it advances only after a batch
        // succeeds, so a failure reports the failing batch's number.
        int index = 1;
        // Sums insert rows across batches for the closing log line.
        int totalCount = 0;
        //每批次执行sql，逐批次做事务控制，保证一次性全部插入，或者一次性全部失败
        for (Map<String, Object> map : sqlList) {
            try {
                // 数据验证
                checkSql(map, index);

                String columnStr = (String) map.get("columns");
                // The column order and indexes decide which value of each insert row goes to which
                // placeholder.
                List<DeployBatchSql.Column> columns = parseColumns(columnStr);

                String iSql = (String) map.get("insertSql");
                String dSql = (String) map.get("deleteSql");
                DeployLog.info(taskId, fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("开始执行第%1$s批sql，insert模板：%2$s， delete模板：%3$s",
                        "BatchExcutorOne_0", BOS_MSERVICE_FORM), index, iSql, dSql));


                List<List<Object>> delParams = (ArrayList<List<Object>>) map.get("delParams");
                List<List<Object>> insParams = (ArrayList<List<Object>>) map.get("insParams");

                int count = insParams.size();
                totalCount += count;
                DeployLog.info(taskId,fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("本次读取到数据：%1$s条，dbRoute:%2$s", "DeployBatchSql_3", BOS_MSERVICE_FORM), count, dbRoute.getRouteKey()));

                long batchStart = System.currentTimeMillis();
                List<Object[]> delIds = new ArrayList<>(1000);
                delParams.forEach(param ->{
                    // Each delete row is passed through unchanged, only converted to an Object
                    // array.
                    delIds.add(param.toArray(new Object[param.size()]));
                });

                List<Object[]> parseParams = new ArrayList<>(1000);
                insParams.forEach(param ->{

                    List<Object> insertParams = new ArrayList<>(param.size());

                    // Values are picked by column index and converted by column type. For example,
                    // spec "id,amount:decimal" turns row ["1001","12.5"] into ["1001", BigDecimal
                    // 12.5].
                    columns.forEach(column -> {
                        int colIdx = column.getIndex();
                        int colType = column.getType();
                        Object value = param.get(colIdx);
                        insertParams.add(parseValue(value, colType));
                    });

                    parseParams.add(insertParams.toArray(new Object[insertParams.size()]));
                });

                long parseEnd = System.currentTimeMillis();
                DeployLog.info(taskId, fullVer, DeployCategory.Script,
                        String.format(ResManager.loadKDString("解析参数耗时：%s", "DeployBatchSql_4", BOS_MSERVICE_FORM), (parseEnd-batchStart)));

                // The delete runs before the insert, so rows matching the delete parameters are
                // cleared before the new rows go in.
                try(TXHandle h = TX.requiresNew()){
                    DB.executeBatch(dbRoute, dSql, delIds);
                    long deleteEnd = System.currentTimeMillis();

                    DeployLog.info(taskId, fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("本次批量删除耗时：%s", "DeployBatchSql_5", BOS_MSERVICE_FORM), (deleteEnd - parseEnd)));

                    DB.executeBatch(dbRoute, iSql, parseParams);
                    long insertEnd = System.currentTimeMillis();
                    DeployLog.info(taskId, fullVer, DeployCategory.Script, String.format(
                            ResManager.loadKDString("本次批量插入耗时：%s", "DeployBatchSql_6", BOS_MSERVICE_FORM), (insertEnd - deleteEnd) ));
                }
                long batchEnd = System.currentTimeMillis();

                DeployLog.info(taskId, fullVer, DeployCategory.Script, String.format(
                        ResManager.loadKDString("第%1$s批执行结束，耗时：%2$s ms", "DeployBatchSql_7", BOS_MSERVICE_FORM), index, (batchEnd-batchStart)));

                index++;
            } catch (Exception e) {
                String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
                DeployLog.info(taskId, fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("第%1$s批执行失败，堆栈：%2$s", "DeployBatchSql_8", BOS_MSERVICE_FORM), index, msg));
                // Rethrowing ends the loop, so no later batch runs.
                throw e;
            }

        }
        long end = System.currentTimeMillis();
        DeployLog.info(taskId, fullVer, DeployCategory.Script, String.format(
                ResManager.loadKDString("本次脚本执行结束，插入数共：%1$s条，耗时：%2$s ms", "DeployBatchSql_9", BOS_MSERVICE_FORM),
                totalCount, (end-start)));

    }

    /**
     * Returns true or throws. It checks that all five keys hold non-blank values, then that the
     * column spec has as many entries as the first insert row.
     */
    private boolean checkSql(Map<String, Object> map, int index) {
        String columnStr = (String) map.get("columns");
        String iSql = (String) map.get("insertSql");
        String dSql = (String) map.get("deleteSql");

        List<List<Object>> delParams = (ArrayList<List<Object>>) map.get("delParams");
        List<List<Object>> insParams = (ArrayList<List<Object>>) map.get("insParams");

        String msg = "";
        if (StringUtils.isBlank(columnStr)) {
            msg = String.format(ResManager.loadKDString("批量脚本第%s批不符合规范格式，colums字段列描述为空。", "DeployBatchSql_11", BOS_MSERVICE_FORM), index);
        }
        if (StringUtils.isBlank(iSql)) {
            msg = String.format(ResManager.loadKDString("批量脚本第%s批不符合规范格式，insertSql语句为空。", "DeployBatchSql_12", BOS_MSERVICE_FORM), index);
        }

        if (StringUtils.isBlank(dSql)) {
            msg = String.format(ResManager.loadKDString("批量脚本第%s批不符合规范格式，deleteSql语句为空。", "DeployBatchSql_13", BOS_MSERVICE_FORM), index);
        }
        if (StringUtils.isBlank(delParams)) {
            msg = String.format(ResManager.loadKDString("批量脚本第%s批不符合规范格式，delParams批量删除参数为空。", "DeployBatchSql_14", BOS_MSERVICE_FORM), index);
        }

        if (StringUtils.isBlank(insParams)) {
            msg = String.format(ResManager.loadKDString("批量脚本第%s批不符合规范格式，insParams批量插入参数为空。", "DeployBatchSql_15", BOS_MSERVICE_FORM), index);
        }

        if (StringUtils.isNotBlank(msg)) {
            throw new KDBizException(msg);
        }

        // Only the first insert row is compared with the spec. The spec is split by comma with any
        // ":type" suffix still attached, which does not change the count.
        String[] columnArr = columnStr.split(",");
        List<Object> firstRow = insParams.get(0);
        if (columnArr.length != firstRow.size()) {
            msg = String.format(ResManager.loadKDString("批量脚本第%s批不符合规范格式，colums字段列与insParams参数列的个数不匹配。", "DeployBatchSql_16", BOS_MSERVICE_FORM), index);
        }

        if (StringUtils.isNotBlank(msg)) {
            throw new KDBizException(msg);
        }

        return true;
    }

    /**
     * Converts one insert value by the type code set in parseColumns: 14 becomes a BigDecimal,
     * with null as 0.00, and 12 is parsed into a Date unless blank. Any other code returns the
     * value unchanged.
     */
    private Object parseValue(Object value, int colType) {
        switch (colType) {
            case 14:
                // String.valueOf lets numbers and strings alike feed BigDecimal; a non-numeric
                // string throws NumberFormatException.
                value = value == null? new BigDecimal("0.00"): new BigDecimal(String.valueOf(value));
                break;
            case 12:
                SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.getDefault());

                try {
                    value =  StringUtils.isBlank(value) ? value : sFormat.parse(value.toString());
                } catch (ParseException e) {
                    // An unparsable date becomes an unchecked exception, which batchInsert logs
                    // and rethrows, failing the batch.
                    throw new RuntimeException(e);
                }
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * Parses a comma-separated spec of name or name:type entries into columns whose index is the
     * entry's position. For example, "id,amount:decimal,ctime:date" gives (id,1111,0),
     * (amount,14,1), (ctime,12,2). Unknown type suffixes keep the default.
     */
    private List<DeployBatchSql.Column> parseColumns(String columnStr){
        List<DeployBatchSql.Column> columns = new ArrayList<>(10);
        if(StringUtils.isBlank(columnStr)){
            return columns;
        }
        String[] columnArr = columnStr.split(",");
        int type;
        String name;
        int index = 0;

        for (String str : columnArr) {
            // 默认类型，塞数据时不做类型转换
            type = 1111 ;
            name = str;

            if(str.indexOf(":") != -1){
                String[] array = str.split(":");
                name = array[0];

                switch (array[1]){
                    case "date":
                        //匹配date类型
                        type = 12;
                        break;
                    case "decimal":
                        //匹配decimal类型
                        type = 14;
                        break;
                    default:
                        break;
                }
            }

            columns.add(new DeployBatchSql.Column(name, type, index));
            index++;
        }

        return columns;
    }

}
