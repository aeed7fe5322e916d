package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.ctsy.api.ISCDataBaseLink;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in of the platform's integration-cloud basedata helper: the tenant of an organisation
 * (t_ctsy_orgtenant joined to the tenant rows of t_ctsy_tenant) and a tenant's integration-cloud
 * database links (t_isc_database_link, in id order).
 */
public class CtsyBaseServiceHelper {

    public static CtsyTenant getCtsyTenant(Long orgId) {
        return DB.query(DBRoute.basedata, "select t.ftenantid, t.faccountid from t_ctsy_orgtenant o"
                + " inner join t_ctsy_tenant t on t.fid = o.ftenantrowid where o.forgid = ?", new Object[] {orgId},
                rs -> rs.next() ? new CtsyTenant(rs.getString(1), rs.getString(2)) : null);
    }

    public static List<ISCDataBaseLink> getISCDataBaseLink(String tenantCode, String accountId) {
        return DB.query(DBRoute.basedata, "select fnumber, fdatabasetype from t_isc_database_link"
                + " where ftenantid = ? and faccountid = ? order by fid", new Object[] {tenantCode, accountId}, rs -> {
                    List<ISCDataBaseLink> links = new ArrayList<>();
                    while (rs.next()) {
                        links.add(new ISCDataBaseLink(rs.getString(1), rs.getString(2)));
                    }
                    return links;
                });
    }
}
