package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;

/** Stand-in of the platform's account helper: accounts are rows of t_dc_account; an unknown account is null. */
public class AccountUtils {
    private static final String SELECT = "select faccountid, ftenantid, fname, fusersourcetype from t_dc_account";

    public static Account getAccountById(String accountId) {
        List<Account> list = read(SELECT + " where faccountid = ?", new Object[] {accountId});
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        return read(SELECT, null);
    }

    private static List<Account> read(String sql, Object[] params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<Account> list = new ArrayList<>();
            while (rs.next()) {
                Account a = new Account();
                a.setAccountId(rs.getString(1));
                a.setTenantId(rs.getString(2));
                a.setAccountName(rs.getString(3));
                a.setUserSourceTypeOutput(rs.getString(4));
                list.add(a);
            }
            return list;
        });
    }
}
