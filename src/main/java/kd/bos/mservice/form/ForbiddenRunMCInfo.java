/*
 * Holds one forbidden-run rule read from JSON with short property names, and also serves as the
 * probe built from an incoming request. isEquals tests a probe against a rule: the rule must be
 * enabled and for the same form, the current time must fall within its start and end times, and
 * key, method name and args must all be equal.
 */
package kd.bos.mservice.form;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class ForbiddenRunMCInfo implements Serializable {

    /**
     * Logs under ForbiddenRunService's name, so date errors here appear with that service's
     * output.
     */
    private static Log log = LogFactory.getLog(ForbiddenRunService.class);

    private static final long serialVersionUID = 7224363358936610879L;

    @JsonProperty("f")
    private String formId;

    /**
     * Start and end are "yyyy-MM-dd HH:mm:ss" strings that isEquals parses on every call.
     */
    @JsonProperty("st")
    private String startTime;

    @JsonProperty("et")
    private String endTime;

    @JsonProperty("k")
    private String key;

    @JsonProperty("m")
    private String methodName;

    /**
     * Compared with List.equals, so element order and each element's equality both matter.
     */
    @JsonProperty("a")
    private List args;

    @JsonProperty("e")
    private boolean enable;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public List getArgs() {
        return args;
    }

    public void setArgs(List args) {
        this.args = args;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * 对比参数与当前配置项
     *
     * @param param
     * @return true 在配置项中
     */
    public boolean isEquals(ForbiddenRunMCInfo param) {
        // param must be non-null; a disabled rule, a rule without a form id, or a different form
        // never matches.
        if (StringUtils.isBlank(this.formId)
                || !this.formId.equals(param.getFormId())
                || !this.isEnable()) {
            return false;
        }
        try {
            if (StringUtils.isBlank(this.startTime)
                    || StringUtils.isBlank(this.endTime)) {
                return false;
            }
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime startDateTime = LocalDateTime.parse(this.startTime, dateTimeFormatter);
            LocalDateTime endDateTime = LocalDateTime.parse(this.endTime, dateTimeFormatter);
            // The rule is active when start <= now <= end, both ends inclusive; each bound is
            // compared against its own LocalDateTime.now() call.
            if (startDateTime.compareTo(LocalDateTime.now()) > 0
                    || endDateTime.compareTo(LocalDateTime.now()) < 0) {
                return false;
            }
        } catch (Exception e) {
            // An unparsable start or end time is logged and treated as no match instead of
            // propagating.
            log.error("禁止运行功能配置的MC信息格式化日期异常", e);
            return false;
        }

        String paramKey = param.getKey();
        String paramMethodName = param.getMethodName();
        List paramArgs = param.getArgs();

        // A rule missing any of key, method name or args matches nothing, even when the probe's
        // values are also null.
        if (this.key == null || this.methodName == null || this.args == null) {
            return false;
        }

        if (this.key.equals(paramKey)
                && this.methodName.equals(paramMethodName)
                && this.args.equals(paramArgs)) {
            return true;
        }
        return false;

    }

}
