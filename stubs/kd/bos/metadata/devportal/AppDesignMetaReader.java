package kd.bos.metadata.devportal;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.gray.AppGroupUtils;

/** Stand-in of the developer portal's app design reader: the apps of T_META_BIZAPP in an app group. */
public class AppDesignMetaReader {
    private String appGroup;

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    /** The original apps (not extensions: no master, or their own master): id -> number, by sequence. */
    public Map<String, String> getAllOriAppNumbers() {
        String table = AppGroupUtils.getAppGroupTableName(appGroup == null ? AppGroupUtils.getCurrentAppGroup() : appGroup,
                "T_META_BIZAPP");
        return DB.query(DBRoute.meta, "select FID, FNUMBER from " + table
                + " where FMASTERID is null or FMASTERID = ' ' or FMASTERID = '' or FMASTERID = FID order by FSEQ, FNUMBER", rs -> {
                    Map<String, String> apps = new LinkedHashMap<>();
                    while (rs.next()) {
                        apps.put(rs.getString(1), rs.getString(2));
                    }
                    return apps;
                });
    }
}
