package kd.bos.metadata.deploy.gray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.gray.AppGroupUtils;

/**
 * Stand-in of the platform's gray (app group) table creator: a gray group keeps its own copy of the
 * metadata tables (design, runtime, apps, menus), named by AppGroupUtils.getAppGroupTableName.
 * createTable makes the missing copies (same columns, empty); initAllAppGrayMeta puts every app and
 * its design metadata into the group (T_BAS_GRAYAPP, T_META_GRAYMETA and the group's design rows).
 * The default group has no copies: both do nothing for it.
 */
public class GrayMetaTableCreator {
    private static final String[] TABLES = {"T_META_FORMDESIGN", "T_META_ENTITYDESIGN", "T_META_FORM", "T_META_ENTITY",
            "T_META_BIZAPP", "T_META_APPRUNTIME", "T_META_APPRUNTIME_L", "T_META_MENURUNTIME", "T_META_MENURUNTIME_L"};

    private final String appGroup;

    public GrayMetaTableCreator(String appGroup) {
        this.appGroup = appGroup;
    }

    private boolean isGray() {
        return !AppGroupUtils.getAppGroupTableName(appGroup, "T").equals("T");
    }

    /** Creates the group's missing table copies; answers the tables created. */
    public List<String> createTable() {
        List<String> created = new ArrayList<>();
        if (!isGray()) {
            return created;
        }
        try (TXHandle h = TX.notSupported()) {
            for (String table : TABLES) {
                String gray = AppGroupUtils.getAppGroupTableName(appGroup, table);
                if (DB.exitsTable(DBRoute.meta, table) && !DB.exitsTable(DBRoute.meta, gray)) {
                    DB.execute(DBRoute.meta, "CREATE TABLE " + gray + " AS SELECT * FROM " + table + " WHERE 1 = 0");
                    created.add(gray);
                }
            }
        }
        return created;
    }

    /** Puts every app (T_META_BIZAPP) and its forms into the group; answers the number of apps added. */
    public int initAllAppGrayMeta() {
        if (!isGray()) {
            return 0;
        }
        createTable();
        List<String> appIds = DB.query(DBRoute.meta, "select FID from T_META_BIZAPP where FID not in "
                + "(select FAPPID from T_BAS_GRAYAPP where FAPPGROUP = ?)", new Object[] {appGroup}, rs -> {
                    List<String> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                    return ids;
                });
        try (TXHandle h = TX.requiresNew()) {
            for (String appId : appIds) {
                DB.execute(DBRoute.meta, "insert into T_BAS_GRAYAPP (FID, FAPPGROUP, FAPPID) values (?, ?, ?)",
                        new Object[] {DB.genGlobalLongId(), appGroup, appId});
                DB.execute(DBRoute.meta, "insert into T_META_GRAYMETA (FID, FNUMBER, FNAME, FMODELTYPE, FAPPID, FAPPGROUP) "
                        + "select FID, FNUMBER, coalesce(FNAME, ' '), coalesce(FMODELTYPE, ' '), FBIZAPPID, ? from T_META_FORMDESIGN "
                        + "where FBIZAPPID = ? and FID not in (select FID from T_META_GRAYMETA)", new Object[] {appGroup, appId});
                for (String table : new String[] {"T_META_FORMDESIGN", "T_META_ENTITYDESIGN"}) {
                    String gray = AppGroupUtils.getAppGroupTableName(appGroup, table);
                    DB.execute(DBRoute.meta, "insert into " + gray + " select * from " + table + " where FBIZAPPID = ? "
                            + "and FID not in (select FID from " + gray + ")", new Object[] {appId});
                }
                String grayApps = AppGroupUtils.getAppGroupTableName(appGroup, "T_META_BIZAPP");
                DB.execute(DBRoute.meta, "insert into " + grayApps + " select * from T_META_BIZAPP where FID = ? "
                        + "and FID not in (select FID from " + grayApps + ")", new Object[] {appId});
            }
        }
        return appIds.size();
    }
}
