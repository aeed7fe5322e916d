/*
 * Bean for an app-token reply. It holds the state, an error code, a description, and a nested
 * TokenData carrying the app token and its expiry time, both as strings.
 */
package kd.bos.mservice.form.auditlog;

/**
 * 获取应用令牌接口的返回：{"state": ..., "data": {"app_token": ...}}
 */
public class TokenResult {

    private String state;

    private String errorCode;

    private String description;

    private TokenData data;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public TokenData getData() {
        return data;
    }

    public void setData(TokenData data) {
        this.data = data;
    }

    /**
     * Underscored accessors mirror the reply keys app_token and expire_time. The expiry stays a
     * string and is not interpreted anywhere in this class.
     */
    public static class TokenData {

        private String app_token;

        private String expire_time;

        public String getApp_token() {
            return app_token;
        }

        public void setApp_token(String app_token) {
            this.app_token = app_token;
        }

        public String getExpire_time() {
            return expire_time;
        }

        public void setExpire_time(String expire_time) {
            this.expire_time = expire_time;
        }
    }
}
