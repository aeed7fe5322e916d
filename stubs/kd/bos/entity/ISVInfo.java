package kd.bos.entity;

/** Stand-in of the platform's ISV (developer) information: its id. */
public class ISVInfo {
    private String id;

    public ISVInfo() {
    }

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
