package kd.bos.ctsy.api;

/** Stand-in of the platform's tenant configuration of an organisation: tenant and account ids. */
public class CtsyTenant {
    private final String tenantId;
    private final String accountId;

    public CtsyTenant(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
