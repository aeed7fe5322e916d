/*
 * Creates page views for forms, lists, mobile forms and mobile lists, registers each in the
 * current session, and later runs batches of front-end actions on a registered view found by page
 * id. createConfig checks the form id and its metadata, picks the view class from the form type
 * and the parameter's runtime class, and returns a small map that includes the pageId.
 * batchInvokeAction needs that same pageId to find the view. A batch is logged and screened by
 * ForbiddenRunService, then invoked action by action through the view's IFormController with an
 * OperationContext set before the loop and reset to null in finally. Failures inside the batch
 * come back as a JSON list holding one error action rather than as an exception.
 */
package kd.bos.mservice.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;


import kd.bos.context.OperationContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.ListController;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.response.ResponseHeader;

/**
 * 表单服务：创建页面（表单、列表、移动表单及移动列表），在页面上批量执行前端动作
 */
public class FormServiceImpl {

    private static final Log log = LogFactory.getLog(FormServiceImpl.class);

    /**
     * Resource project name passed to ResManager.loadKDString for every localized message in this
     * class.
     */
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

    /**
     * 按表单定义创建页面视图，登记到会话中
     *
     * @param showParameter 页面显示参数
     * @return 页面配置，含 pageId
     */
    public Map<String, Object> createConfig(FormShowParameter showParameter) {
        // A blank form id is rejected before any metadata lookup.
        String formId = showParameter.getFormId();
        if (StringUtils.isBlank(formId)) {
            throw new KDBizException(ResManager.loadKDString("表单标识为空，无法创建页面。", "FormServiceImpl_0", BOS_MSERVICE_FORM));
        }
        // getFormConfig throws when no metadata exists, so formConfig is non-null from here on.
        FormConfig formConfig = getFormConfig(formId);
        String formType = formConfig.getType();
        boolean listForm = "list".equals(formType) || "mobilelist".equals(formType);
        // A caller-supplied page id is kept. Otherwise a random UUID with its hyphens removed (32
        // hex characters) becomes the id, written back into showParameter so the session and the
        // returned config agree.
        if (StringUtils.isBlank(showParameter.getPageId())) {
            showParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }

        // 列表表单按列表参数创建列表页面，其余按表单类型创建表单页面
        FormView view;
        // A list or mobilelist form shown with a plain FormShowParameter skips this branch and is
        // built as a form view below.
        if (listForm && showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;
            if (StringUtils.isBlank(listShowParameter.getBillFormId())) {
                throw new KDBizException(ResManager.loadKDString("列表未指定单据标识，无法创建页面。", "FormServiceImpl_1", BOS_MSERVICE_FORM));
            }
            // Called only as a check: it throws if the bill form named by the list has no
            // metadata, and the returned config is not kept.
            getFormConfig(listShowParameter.getBillFormId());
            // Either the parameter class or the form type makes the list mobile. For example, a
            // ListShowParameter on a form of type mobilelist still gets a MobileListView.
            boolean mobile = showParameter instanceof MobileListShowParameter || "mobilelist".equals(formType);
            view = mobile ? new MobileListView(showParameter, formConfig) : new ListView(showParameter, formConfig);
        } else if (showParameter instanceof MobileFormShowParameter || "mobile".equals(formType)) {
            // Reached with a MobileFormShowParameter or a form of type mobile; every other case
            // becomes a plain FormView.
            view = new MobileBillView(showParameter, formConfig);
        } else {
            view = new FormView(showParameter, formConfig);
        }
        // The view joins the current session, which is where batchInvokeAction later looks it up
        // by page id.
        SessionManager.getCurrent().addView(view);
        // The cast relies on list views being built only in the branch that checked for
        // ListShowParameter. Data is loaded now only when the parameter asks for it.
        if (view instanceof ListView && ((ListShowParameter) showParameter).isLoadData()) {
            ((ListController) view.getService(IFormController.class)).loadData();
        }

        // The config echoes the page id actually used (possibly the generated one), the caption
        // and type from metadata, the view's entity id and the parameter's service app id.
        Map<String, Object> config = new HashMap<>();
        config.put("pageId", showParameter.getPageId());
        config.put("formId", formId);
        config.put("caption", formConfig.getCaption());
        config.put("type", formConfig.getType());
        config.put("entityId", view.getEntityId());
        config.put("appId", showParameter.getServiceAppId());
        log.info(String.format("page %s of form %s created", showParameter.getPageId(), formId));
        return config;
    }

    /**
     * 在页面上批量执行前端动作：先记日志，禁止运行的功能返回提示，失败时返回异常动作
     *
     * @param pageId 页面标识
     * @param params 动作列表 JSON：[{"key": 控件, "methodName": 方法, "args": [参数]}]
     * @return 返回给前端的动作列表 JSON
     */
    public String batchInvokeAction(String pageId, String params) {
        // Each array element becomes a map with key, methodName and args. This parsing sits
        // outside the try, so a parse failure is not turned into an error action.
        List<Map<String, Object>> paramList = new ArrayList<>();
        // read with the serializer of the forbidden entries, so their argument lists compare alike
        for (Object param : SerializationUtils.fromJsonStringToList(params, Map.class)) {
            paramList.add((Map<String, Object>) param);
        }
        // The lookup is outside the try, but the null check for an expired or unknown page is
        // inside it, so that case is answered as an error action.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        try {
            if (view == null) {
                throw new KDBizException(new ErrorCode("FormServiceImpl.handleTimeout",
                        ResManager.loadKDString("当前页面已超时或不存在：%s", "FormServiceImpl_2", BOS_MSERVICE_FORM)), pageId);
            }
            ForbiddenRunService forbiddenRunService = new ForbiddenRunService(view, paramList);
            // Every action is logged before the forbidden check, so blocked batches are logged
            // too.
            for (Map<String, Object> param : paramList) {
                forbiddenRunService.writeLog(pageId, param);
            }
            // A forbidden batch returns the service's message and none of its actions run; finally
            // still resets the context.
            if (forbiddenRunService.isForbiddenRun()) {
                return forbiddenRunService.showForbiddenRunMessage();
            }

            FormShowParameter showParameter = view.getFormShowParameter();
            // Read straight from the cache rather than through getFormConfig, so missing metadata
            // leaves formName null instead of throwing.
            FormConfig formConfig = FormMetadataCache.getFormConfig(showParameter.getFormId());
            OperationContext oc = new OperationContext();
            oc.setAppId(showParameter.getServiceAppId());
            // The form id comes from ForbiddenRunService, not from showParameter.
            oc.setFormId(forbiddenRunService.getFormId());
            oc.setFormName(formConfig == null ? null : formConfig.getCaption());
            // Set before any action runs; finally clears it on every exit path.
            OperationContext.set(oc);
            ExceptionHandler.setFormName(oc.getFormName());

            IFormController controller = view.getService(IFormController.class);
            // Actions run in list order on one controller, and the shared context gets each
            // action's key and method just before its call. Missing args become an empty array:
            // {"key":"btnok","methodName":"click"} calls invokeAction("btnok", "click") with no
            // arguments.
            for (Map<String, Object> param : paramList) {
                oc.setOpKey((String) param.get("key"));
                oc.setOpMethod((String) param.get("methodName"));
                List<?> args = (List<?>) param.get("args");
                controller.invokeAction(oc.getOpKey(), oc.getOpMethod(), args == null ? new Object[0] : args.toArray());
            }
            // The view's accumulated action result is serialized as the response.
            return SerializationUtils.toJsonString(view.getActionResult());
        } catch (Exception e) {
            if (view != null) {
                view.getActionResult();
            }
            // The exception is recorded on TX, and the response header carries an error code with
            // the exception message, besides the error log entry.
            TX.setResponseException(e);
            ResponseHeader.get().error(new ErrorCode("FormServiceImpl.batchInvokeAction", e.getMessage()));
            log.error(String.format("batchInvokeAction of page %s failed", pageId), e);
            // The reply is a one-element list holding ExceptionHandler's action for this exception
            // and page id.
            List<Object> acts = new ArrayList<>();
            acts.add(ExceptionHandler.HandlerErr(e, pageId));
            return SerializationUtils.toJsonString(acts);
        } finally {
            OperationContext.set(null);
        }
    }

    /**
     * A metadata lookup that never returns null. A missing form raises KDException with
     * BosErrorCode.metaNotFound and the form id in the message.
     */
    private FormConfig getFormConfig(String formId) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        if (formConfig == null) {
            throw new KDException(BosErrorCode.metaNotFound,
                    String.format(ResManager.loadKDString("表单%s的元数据不存在。", "FormServiceImpl_3", BOS_MSERVICE_FORM), formId));
        }
        return formConfig;
    }
}
