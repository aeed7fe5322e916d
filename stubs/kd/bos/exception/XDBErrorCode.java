package kd.bos.exception;

/** Stand-in of the platform's sharding (XDB) error codes. */
public class XDBErrorCode {
    public static final ErrorCode xdbSqlRWTimeOut = new ErrorCode("xdb.sqlRWTimeOut", "Read and write of the table are locked while it is being sharded: %s");
    public static final ErrorCode xdbMultiDBWrited = new ErrorCode("xdb.multiDBWrited", "A transaction wrote to more than one database: %s");
    public static final ErrorCode xdbDeleteShardingColumn = new ErrorCode("xdb.deleteShardingColumn", "The sharding column of a sharded table cannot be dropped.");
    public static final ErrorCode xdbUpdateShardingColumn = new ErrorCode("xdb.updateShardingColumn", "The sharding column of a sharded table cannot be updated.");
    public static final ErrorCode xdbRenameTable = new ErrorCode("xdb.renameTable", "A sharded table cannot be renamed.");
    public static final ErrorCode xdbDeleteShardingTable = new ErrorCode("xdb.deleteShardingTable", "A sharded table cannot be dropped.");
}
