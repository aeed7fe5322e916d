package kd.bos.dbversion;

/** Stand-in of the platform's installed product version: product number and version. */
public class IndustryVersionInfo {
    private final String productNumber;
    private final String version;

    public IndustryVersionInfo(String productNumber, String version) {
        this.productNumber = productNumber;
        this.version = version;
    }

    public String getProductNumber() { return productNumber; }
    public String getVersion() { return version; }
}
