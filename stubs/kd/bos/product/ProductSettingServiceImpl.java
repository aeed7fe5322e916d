package kd.bos.product;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in of the platform's product settings: the blacklists of the installed product, rows of
 * t_product_blacklist (ftype 'cloud', 'app', 'form' or 'menu'; fitemid the id or number).
 */
public class ProductSettingServiceImpl implements ICoreProductSettingService, ProductSettingService {

    @Override
    public List<String> getAllAppMenuBlackList() {
        return read("menu");
    }

    @Override
    public List<String> getFormBlackList() {
        return read("form");
    }

    @Override
    public List<String> getCloudIdBlackList() {
        return read("cloud");
    }

    @Override
    public List<String> getAppIdBlackList() {
        return read("app");
    }

    private static List<String> read(String type) {
        return DB.query(DBRoute.base, "select fitemid from t_product_blacklist where ftype = ?", new Object[] {type}, rs -> {
            List<String> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
    }
}
