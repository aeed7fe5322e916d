/*
 * Decides whether a form request must be refused because it hits a forbidden-run rule, and builds
 * the client message for that case. Rules come as a JSON list in a system property named from the
 * tenant id, the account id and ".forbiddenprop". Each request parameter map is turned into a
 * probe carrying the current form id and checked against every rule. A hit is stored as a custom
 * parameter on the form show parameter, which the view then caches, so later checks on the same
 * form return true at once. Errors during the check are logged and swallowed, and the method
 * returns whatever it had found before the failure.
 */
package kd.bos.mservice.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

class ForbiddenRunService {

    private static Log log = LogFactory.getLog(ForbiddenRunService.class);

    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private static final String KEY_FORBIDDENPROP = ".forbiddenprop";
    private static final String MCDEMOTE_FORBIDDENRUN = "mcdemote_forbiddenrun";

    private static final String TYPE_NAME = "ForbiddenRunService";

    private IFormView formView;

    private FormShowParameter showParameter;

    /**
     * Each map is one requested action, read through its key, methodName and args entries.
     */
    private List<Map<String, Object>> params;

    public ForbiddenRunService(IFormView formView, List<Map<String, Object>> params) {
        this.formView = formView;
        this.params = params;
        this.showParameter = formView.getFormShowParameter();
    }

    /**
     * 从配置中根据MC信息及当前请求参数判断功能是否禁止运行
     *
     * @return
     */
    public boolean isForbiddenRun() {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "isForbiddenRun")) {
            boolean isForbiddenRun = false;
            try {
                // A flag value that is not a Boolean throws ClassCastException, which the catch
                // below turns into a false result.
                Object customParam = showParameter.getCustomParam(MCDEMOTE_FORBIDDENRUN);
                // 已经缓存存在该标记则直接返回
                if (customParam != null && (boolean) customParam) {
                    return true;
                }
                String formId = this.getFormId();
                // For tenant t1 and account a1 the property read is "t1a1.forbiddenprop". A
                // missing RequestContext throws here and ends up as not forbidden.
                String forbiddenRunMCInfoStr = System.getProperty(
                        RequestContext.get().getTenantId() + RequestContext.get().getAccountId() + KEY_FORBIDDENPROP, "");
                if (StringUtils.isBlank(forbiddenRunMCInfoStr)) {
                    return false;
                }
                span.addTag("forbiddenRunMCInfo", forbiddenRunMCInfoStr);
                List<ForbiddenRunMCInfo> forbiddenRunInfoList = SerializationUtils
                        .fromJsonStringToList(forbiddenRunMCInfoStr, ForbiddenRunMCInfo.class);
                // A null or empty rule list means nothing is forbidden.
                if (CollectionUtils.isEmpty(forbiddenRunInfoList)) {
                    return false;
                }
                // The loop stops at the first parameter that hits a rule, so later parameters are
                // not checked.
                for (Map<String, Object> param : this.params) {
                    ForbiddenRunMCInfo forbiddenRunParam = new ForbiddenRunMCInfo();
                    forbiddenRunParam.setKey((String) param.get("key"));
                    forbiddenRunParam.setMethodName((String) param.get("methodName"));
                    forbiddenRunParam.setArgs((List) (param.get("args")));
                    // 当前表单标识，用于与配置的禁止运行表单标识比较
                    forbiddenRunParam.setFormId(formId);
                    // 当前参数是否命中禁止运行的表单和功能
                    if (isForbiddenRunByParam(forbiddenRunInfoList, forbiddenRunParam)) {
                        // A hit requires key and methodName to equal a rule's non-null values, so
                        // the trim calls below never see null. A navigationbar treeMenuClick still
                        // counts as forbidden but leaves no flag, so later requests on the form
                        // are checked afresh.
                        isForbiddenRun = true;
                        // 加入到缓存（左侧菜单点击事件treeMenuClick不缓存）
                        if (!("treeMenuClick".equalsIgnoreCase(forbiddenRunParam.getMethodName().trim())
                                && "navigationbar".equalsIgnoreCase(forbiddenRunParam.getKey().trim())))
                            showParameter.getCustomParams().put(MCDEMOTE_FORBIDDENRUN, true);
                        // The show parameter is re-cached on every hit, even when the flag was not
                        // stored.
                        formView.cacheFormShowParameter();
                        break;
                    }
                }
            } catch (Exception e) {
                // 异常时不能影响正常业务，这里捕获异常后吞掉，不抛出异常
                log.error("Degraded forbidden request function is abnormal, please check the MC parameter configuration.",e);
            }
            return isForbiddenRun;
        }
    }

    /**
     * Linear scan that returns true at the first rule matching the probe.
     */
    private boolean isForbiddenRunByParam(List<ForbiddenRunMCInfo> forbiddenRunInfoList, ForbiddenRunMCInfo param) {

        for (ForbiddenRunMCInfo forbiddenRunMcInfo : forbiddenRunInfoList) {
            if (forbiddenRunMcInfo.isEquals(param)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a JSON array with a single showMessage action, in the same a/p shape as the other
     * client actions.
     */
    public String showForbiddenRunMessage() {
        List<Object> acts = new ArrayList<Object>();
        Map<String, Object> jo = new HashMap<>();
        jo.put("msg", ResManager.loadKDString("当前功能已被禁用，具体恢复时间，请联系系统管理员。如需使用非禁用功能，请关闭当前页面并重新打开。", "ForbiddenRunService_0",
                BOS_MSERVICE_FORM,
                new Object[0]));
        jo.put("messageType", MessageTypes.Default);
        acts.add(createAction("showMessage", jo));
        return SerializationUtils.toJsonString(acts);
    }

    /**
     * 创建待返回给页面的action
     *
     * @param actionName
     * @param arg
     * @return
     */
    private Map<String, Object> createAction(String actionName, Object arg) {
        Map<String, Object> action = new HashMap<>();
        action.put("a", actionName);
        List<Object> paras = new ArrayList<>(1);
        paras.add(arg);
        action.put("p", paras);
        return action;
    }

    /**
     * 获取表单标识
     *
     * @return
     */
    public String getFormId() {
        // For a list, the bill form id is used, so a rule set on a bill also covers that bill's
        // list view.
        String formId = showParameter.getFormId();
        if (showParameter instanceof ListShowParameter) {
            formId = ((ListShowParameter) showParameter).getBillFormId();
        }

        return formId;
    }

    /**
     * Logs the request for tracing; any failure, such as a missing RequestContext or a key that is
     * not a String, is logged instead of thrown.
     */
    public void writeLog(String pageId, Map<String, Object> param) {
        try{
            String paramKey = (String) param.get("key");
            String methodName = (String) param.get("methodName");
            log.info("batchInvokeAction request parameters，pageId：'{}'，tenantId：'{}'，entityId：'{}'，formId：'{}'，key：'{}'，methodName：'{}'",
                    pageId, RequestContext.get().getTenantId(), this.formView.getEntityId(), this.getFormId(), paramKey, methodName);
        }catch (Exception e){
            log.error("batchInvokeAction Request parameter parsing exception",e);
        }
    }



}
