package kd.bos.service.botp.metadata;

/** Stand-in of the BOTP metadata reader: its conversion and write-back rule caches. */
public interface IBOTPMetadataReaderProxy {
    void clearAllConvertRuleCache();

    void clearAllWriteBackRuleCache();
}
