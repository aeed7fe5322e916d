/*
 * Keeps the table chosen for an entity and entry key stable across calls by recording each first
 * choice in t_botp_tableuserecord. getTableIdByHistory reads past records through
 * loadTableUseRecords. It picks the newest-first-used recorded table that is still a candidate, or
 * else the first candidate, which it then records through insertTableUseRecord. Any runtime
 * failure falls back to the first candidate, so a non-empty candidate list always yields a table
 * id.
 */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

final class TableUseRecord {
    
    private static final Log log = LogFactory.getLog(TableUseRecord.class);
    
    /**
     * Newest first use comes first, so the most recently recorded table wins when several recorded
     * tables are still candidates.
     */
    private static final String SQL_READER = "select ftableid from t_botp_tableuserecord where fentitynumber = ? and fentrykey = ? order by ffirstusetime desc";
    private static final String SQL_INSERT = "insert into t_botp_tableuserecord (fid, fentitynumber, fentrykey, ftableid, ffirstusetime) values (?,?,?,?,?)";
    
    
    /**
     * Static helpers only; no instances are created.
     */
    private TableUseRecord() {
    }
    
    /**
     * 根据历史使用记录，获取对应entity's tableid（唯一）
     * 
     * @param entityNumber
     * @param entryKey
     * @param tableids
     * @return
     */
    public static Long getTableIdByHistory(String entityNumber, String entryKey, List<Long> tableids) {
        // The handle opened with TX.notSupported is closed by try-with-resources, including on the
        // early return for null or empty candidates.
        try (TXHandle handle = TX.notSupported(TableDefine.class.getName() + ".getTableIdByHistory")) {
            if (tableids == null || tableids.isEmpty()) {
                return null;
            }
            // 记录表没记录的话，取tableids第一个
            Long result = null;
            // 获取entity + entitykey对应的tableid
            List<Long> historyTableIds = loadTableUseRecords(entityNumber, entryKey);
            boolean existHistory = false;
            // Example: candidates [5, 7] with history [9, 7, 5] give 7 and nothing is inserted;
            // with history [9] the result is 5, which is then recorded.
            for (Long historyTableId : historyTableIds) {
                if (tableids.contains(historyTableId)) {
                    result = historyTableId;
                    existHistory = true;
                    break;
                }
            }

            // Also reached when no history exists.
            if (result == null) {
                result = tableids.get(0);
            }
            // 没有历史记录，记录此次使用记录
            if (!existHistory && result != null) {
                insertTableUseRecord(entityNumber, entryKey, result);
            }
            return result;
        } catch (RuntimeException e) {
            // 出现异常时记录日志并返回第一个tableid，保证系统可用性
            log.error(e);

            // An exception rethrown by insertTableUseRecord also lands here, so a failed insert
            // still returns the first candidate.
            if (tableids != null && !tableids.isEmpty()) {
                return tableids.get(0);
            }
            return null;
        }
    }
    
    /**
     * 加载表使用记录<br/>
     *
     * @param entityNumber
     * @param entryKey
     * @return 历史使用的tableid，按首次使用时间倒序
     */
    private static List<Long> loadTableUseRecords(String entityNumber, String entryKey) {
        SqlParameter[] parameters = new SqlParameter[] {//
                new SqlParameter(":FEntityNumber", java.sql.Types.VARCHAR, entityNumber),
                new SqlParameter(":FEntryKey", java.sql.Types.VARCHAR, entryKey) };

        ResultSetHandler<List<Long>> action = rs -> {
            List<Long> list = new ArrayList<>(4);
            while (rs.next()) {
                Long tableId = rs.getLong("ftableid");
                // getLong yields a primitive value that is boxed here, so the null check never
                // drops anything; only zero ids, which is also what SQL NULL reads as, are
                // skipped.
                if (tableId != null && Long.compare(0L, tableId) != 0) {
                    list.add(tableId);
                }
            }
            return list;
        };

        return DB.query(DBRoute.meta, SQL_READER, parameters, action);
    }
    
    /**
     * 保存表使用记录<br/>
     *
     * @param entityNumber
     * @param entryKey
     * @param tableId
     */
    private static void insertTableUseRecord(String entityNumber, String entryKey, Long tableId) {
        // A new transaction, so the record is committed or rolled back on its own, apart from the
        // caller's.
        TXHandle handle = TX.requiresNew(TableUseRecord.class.getName() + ".insertTableUseRecord");
        try {
            // Each record is keyed by a new global id, and the current time fills the first-use
            // column.
            Object[] parameters = new Object[] { new SqlParameter("FID", java.sql.Types.BIGINT, DB.genGlobalLongId()),
                    new SqlParameter(":FEntityNumber", java.sql.Types.VARCHAR, entityNumber),
                    new SqlParameter(":FEntryKey", java.sql.Types.VARCHAR, entryKey),
                    new SqlParameter(":FTableId", java.sql.Types.BIGINT, tableId),
                    new SqlParameter(":FTableId", java.sql.Types.DATE, KDDateUtils.now()) };
            List<Object[]> paramsList = new ArrayList<>(1);
            paramsList.add(parameters);
            // A batch of one row.
            DB.executeBatch(DBRoute.meta, SQL_INSERT, paramsList);

        } catch (RuntimeException e) {
            // Rollback is marked before the exception is rethrown; finally closes the handle in
            // both cases.
            handle.markRollback();
            throw e;
        } finally {
            handle.close();
        }
    }
}
