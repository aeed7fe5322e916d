package kd.bos.dbversion;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in of the platform's industry version service: the installed products and their versions,
 * rows of T_BAS_INDUSTRYVERSION (FGALAXY '1' for the galaxy edition's products), in insertion order.
 */
public class IndustryVersionService {

    public static List<IndustryVersionInfo> getVersionInfos() {
        return read("0");
    }

    public static List<IndustryVersionInfo> getGalaxyVersionInfos() {
        return read("1");
    }

    private static List<IndustryVersionInfo> read(String galaxy) {
        return DB.query(DBRoute.base, "select FPRODUCTNUMBER, FVERSION from T_BAS_INDUSTRYVERSION where FGALAXY = ? order by FSEQ",
                new Object[]{galaxy}, rs -> {
                    List<IndustryVersionInfo> infos = new ArrayList<>();
                    while (rs.next()) {
                        infos.add(new IndustryVersionInfo(rs.getString(1), rs.getString(2)));
                    }
                    return infos;
                });
    }
}
