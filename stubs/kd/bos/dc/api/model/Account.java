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
}
