package kd.bos.dc.api.model;

/** Stand-in of an account's database instance: the physical database behind one route key. */
public class DBInstance {
    private String routeKey;
    private String dbtype;
    private String dbip;
    private String dbport;
    private String dbInstance;
    private String dbuser;

    public DBInstance(String routeKey, String dbtype, String dbip, String dbport, String dbInstance, String dbuser) {
        this.routeKey = routeKey;
        this.dbtype = dbtype;
        this.dbip = dbip;
        this.dbport = dbport;
        this.dbInstance = dbInstance;
        this.dbuser = dbuser;
    }

    public String getRouteKey() { return routeKey; }
    public String getDbtype() { return dbtype; }
    public String getDbip() { return dbip; }
    public String getDbport() { return dbport; }
    public String getDBInsatnce() { return dbInstance; }
    public String getDbuser() { return dbuser; }
}
