package kd.bos.dc.api.model;

/** Stand-in of a data-center account (a row of t_dc_account). */
public class Account {
    private String accountId;
    private String tenantId;
    private String accountName;
    private String userSourceTypeOutput;

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAccountName() { return accountName; }
    public void setAccountName(String accountName) { this.accountName = accountName; }
    public String getUserSourceTypeOutput() { return userSourceTypeOutput; }
    public void setUserSourceTypeOutput(String userSourceTypeOutput) { this.userSourceTypeOutput = userSourceTypeOutput; }

    /**
     * The account's database instances: one per route key of the setting "account.dbroutes" (default
     * sys, sys.meta, log), each the one database of "db.url" (all routes go there).
     */
    public java.util.List<DBInstance> getDBInstanceList(boolean includeReadOnly) {
        String url = kd.bos.db.DB.url();
        String rest = url.replaceFirst("^jdbc:[^:]+:(?:tcp:|file:|mem:)?(?://)?", "");
        String address = rest.split("[;/]")[0];
        String host = address.contains(":") ? address.substring(0, address.indexOf(':')) : "localhost";
        String port = address.contains(":") ? address.substring(address.indexOf(':') + 1) : "";
        String instance = rest.split(";")[0];
        kd.bos.db.DBType type = kd.bos.db.DB.getDBType(kd.bos.db.DBRoute.base);
        java.util.List<DBInstance> list = new java.util.ArrayList<>();
        for (String route : System.getProperty("account.dbroutes", "sys,sys.meta,log").split(",")) {
            list.add(new DBInstance(route.trim(), type == null ? "" : type.name(), host, port, instance,
                    System.getProperty("db.user", "sa")));
        }
        return list;
    }
}
