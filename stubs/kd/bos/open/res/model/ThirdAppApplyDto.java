package kd.bos.open.res.model;

/**
 * Stand-in of the open platform's third-party app record: where the app's calls go (target URL and
 * account) and its keys (the signing key and the openApiSign value).
 */
public class ThirdAppApplyDto {
    private String thirdcode;
    private String targeturl;
    private String targetaccountid;
    private String publickey;
    private String secretKey;

    public String getThirdcode() { return thirdcode; }
    public void setThirdcode(String thirdcode) { this.thirdcode = thirdcode; }
    public String getTargeturl() { return targeturl; }
    public void setTargeturl(String targeturl) { this.targeturl = targeturl; }
    public String getTargetaccountid() { return targetaccountid; }
    public void setTargetaccountid(String targetaccountid) { this.targetaccountid = targetaccountid; }
    public String getPublickey() { return publickey; }
    public void setPublickey(String publickey) { this.publickey = publickey; }
    public String getSecretKey() { return secretKey; }
    public void setSecretKey(String secretKey) { this.secretKey = secretKey; }

    @Override
    public String toString() {
        // the keys stay out of logs
        return String.format("{thirdcode=%s, targeturl=%s, targetaccountid=%s}", thirdcode, targeturl, targetaccountid);
    }
}
