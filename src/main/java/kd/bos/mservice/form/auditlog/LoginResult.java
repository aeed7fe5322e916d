/*
 * Bean for a login reply. It holds the state, an error code, a description, and a nested LoginData
 * carrying the access token and its expiry time, both kept as strings.
 */
package kd.bos.mservice.form.auditlog;

/**
 * 登录接口的返回：{"state": ..., "data": {"access_token": ...}}
 */
public class LoginResult {

    private String state;

    private String errorCode;

    private String description;

    private LoginData data;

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

    public LoginData getData() {
        return data;
    }

    public void setData(LoginData data) {
        this.data = data;
    }

    /**
     * The accessor names keep the underscores of access_token and expire_time, so they mirror the
     * keys in the reply. expire_time is stored as text and is not parsed here.
     */
    public static class LoginData {

        private String access_token;

        private String expire_time;

        public String getAccess_token() {
            return access_token;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }

        public String getExpire_time() {
            return expire_time;
        }

        public void setExpire_time(String expire_time) {
            this.expire_time = expire_time;
        }
    }
}
