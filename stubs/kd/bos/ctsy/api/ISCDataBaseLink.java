package kd.bos.ctsy.api;

/** Stand-in of the platform's integration-cloud database link (data source) of a tenant. */
public class ISCDataBaseLink {
    private final String number;
    private final String databaseType;

    public ISCDataBaseLink(String number, String databaseType) {
        this.number = number;
        this.databaseType = databaseType;
    }

    public String getNumber() {
        return number;
    }

    public String getDatabaseType() {
        return databaseType;
    }
}
