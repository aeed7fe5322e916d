/*
 * Answers list queries without a user interface: the real row count, the bill data count and field
 * summaries. Each public method validates the query parameter and returns ResultCodeEnum error
 * results rather than throwing. It then builds a ListShowParameter and opens a list page through
 * FormServiceImpl. Next it calls a named method on that page's ListController by reflection,
 * inside an audit scope. Each call runs inside a trace span, and the input and result are recorded
 * as span tags only when the span is realtime. The controller's data is loaded right before the
 * call and the controller is released afterwards, whatever the outcome.
 */
package kd.bos.mservice.list;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.FormServiceImpl;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.ListController;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ResultCodeEnum;

public class ListServiceImpl
  implements ListService
{
  private static final Log log = LogFactory.getLog(ListServiceImpl.class);
  private static final String SPAN_TYPE_NAME = "list";
  /**
   * Combined into the audit label "function,function_" followed by the service name built in
   * invokeMethod.
   */
  private static final String FUNCTION_AUDIT_NAME = "function";
  private static final String SERVICE_AUDIT_PREFIX_NAME = "function_";
  private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

  /**
   * Invokes the controller's no-argument queryListRealCount on a freshly created list page.
   */
  public ListServiceResult getListRealCount(ListQueryParameter listQueryParameter)
  {
    // The span is opened before validation so that early error results are also tagged.
    EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, "listService.realCount");Throwable primaryError = null;
    try {
      if (span.isRealtime())
        span.addLocaleTag("queryParameter", SerializationUtils.toJsonString(listQueryParameter));
      ListServiceResult checkResult = checkListQueryParameter(listQueryParameter);
      if (checkResult != null) {
        if (span.isRealtime())
          span.addLocaleTag("realCountResult", SerializationUtils.toJsonString(checkResult));
        return checkResult;
      }
      ListShowParameter listShowParameter = createListShowParameter(listQueryParameter);

      ListServiceResult listServiceResult = createContextAndInvokeMethod(listShowParameter, "queryListRealCount", new Object[0]);

      if (span.isRealtime())
        span.addLocaleTag("realCountResult", SerializationUtils.toJsonString(listServiceResult));
      return 
        listServiceResult;
    }
    catch (Throwable error)
    {
      primaryError = error; throw error;
    } finally {
      // Closes the span on every exit. If the body threw, a failure while closing is attached to
      // that error as suppressed instead of replacing it.
      if (span != null) if (primaryError != null) try { span.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else span.close();  
    }
    
  }

  /**
   * Same flow as getListRealCount but invokes queryBillDataCount and tags under
   * billDataCountResult.
   */
  public ListServiceResult getBillDataCount(ListQueryParameter listQueryParameter)
  {
    EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, "listService.billDataCount");Throwable primaryError = null;
    try {
      if (span.isRealtime())
        span.addLocaleTag("queryParameter", SerializationUtils.toJsonString(listQueryParameter));
      ListServiceResult checkResult = checkListQueryParameter(listQueryParameter);
      if (checkResult != null) {
        if (span.isRealtime())
          span.addLocaleTag("billDataCountResult", SerializationUtils.toJsonString(checkResult));
        return checkResult;
      }
      ListShowParameter listShowParameter = createListShowParameter(listQueryParameter);

      ListServiceResult listServiceResult = createContextAndInvokeMethod(listShowParameter, "queryBillDataCount", new Object[0]);

      if (span.isRealtime())
        span.addLocaleTag("billDataCountResult", SerializationUtils.toJsonString(listServiceResult));
      return 
        listServiceResult;
    }
    catch (Throwable error)
    {
      primaryError = error; throw error;
    } finally {
      if (span != null) if (primaryError != null) try { span.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else span.close(); 
    }
    
  }

  /**
   * Validates the parameter, requires at least one sum field, resolves the entity of the bill
   * form, and checks each field before querying. The controller's summaries are then filtered down
   * to the requested fields.
   */
  public ListServiceResult getListSummaryResult(ListQueryParameter listQueryParameter, String... sumFields)
  {
    EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, "listService.summaryResult");Throwable primaryError = null;
    try {
      if (span.isRealtime()) {
        span.addLocaleTag("queryParameter", SerializationUtils.toJsonString(listQueryParameter));
        span.addLocaleTag("sumFields", sumFields);
      }
      ListServiceResult checkResult = checkListQueryParameter(listQueryParameter);
      if (checkResult != null) {
        if (span.isRealtime())
          span.addLocaleTag("summaryResult", SerializationUtils.toJsonString(checkResult));
        return checkResult;
      }
      if ((sumFields == null) || (sumFields.length == 0)) {
        ListServiceResult sumFieldsCheckResult = ListServiceResultBuilder.errorOf(ResultCodeEnum.LIST_FAILED_SUMFIELDSERROR);
        if (span.isRealtime())
          span.addLocaleTag("summaryResult", SerializationUtils.toJsonString(sumFieldsCheckResult));
        return sumFieldsCheckResult;
      }
      String billFormId = listQueryParameter.getBillFormId();
      // The entity is found through the bill form's configuration, not the list form, since the
      // sum fields belong to the bill's entity.
      String entityId = FormMetadataCache.getFormConfig(billFormId).getEntityTypeId();
      if (StringUtils.isBlank(entityId)) {
        ListServiceResult entityIdCheckResult = ListServiceResultBuilder.errorOf(ResultCodeEnum.LIST_FAILED_ENTITYID_NULL);
        if (span.isRealtime())
          span.addLocaleTag("summaryResult", SerializationUtils.toJsonString(entityIdCheckResult));
        return entityIdCheckResult;
      }

      MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
      List<String> rightSumFields = new ArrayList<>(sumFields.length);
      // Blank entries are skipped. A dotted name is reduced to its last segment, so "entry.amount"
      // is checked and queried as "amount". The first field that is missing or not a DecimalProp
      // ends the call with an error quoting the name as given.
      for (String sumField : sumFields) {
        if (StringUtils.isNotBlank(sumField)) {
          String[] splitField = sumField.split("\\.");
          String fieldName = splitField[(splitField.length - 1)];
          rightSumFields.add(fieldName);
          IDataEntityProperty property = mainEntityType.findProperty(fieldName);
          if (property == null)
          {
            String message = String.format(ResManager.loadKDString("“%s”标识字段在实体中不存在", "ListServiceImpl_2", BOS_MSERVICE_FORM, new Object[0]), new Object[] { sumField });

            ListServiceResult sumFieldsCheckResult = ListServiceResultBuilder.errorOf(ResultCodeEnum.LIST_FAILED_SUMFIELDNOTEXIST, message);

            if (span.isRealtime())
              span.addLocaleTag("summaryResult", SerializationUtils.toJsonString(sumFieldsCheckResult));
            return sumFieldsCheckResult;
          }if (!(property instanceof DecimalProp))
          {
            String message = String.format(ResManager.loadKDString("“%s”标识字段不支持合计", "ListServiceImpl_1", BOS_MSERVICE_FORM, new Object[0]), new Object[] { sumField });

            ListServiceResult sumFieldsCheckResult = ListServiceResultBuilder.errorOf(ResultCodeEnum.LIST_FAILED_NOTALLOWEDSUMMARY, message);

            if (span.isRealtime())
              span.addLocaleTag("summaryResult", SerializationUtils.toJsonString(sumFieldsCheckResult));
            return sumFieldsCheckResult;
          }
        }
      }
      ListShowParameter listShowParameter = createListShowParameter(listQueryParameter);

      // args holds a single String[], so invokeMethod looks up querySummaryResults with one
      // String[] parameter.
      ListServiceResult listServiceResult = createContextAndInvokeMethod(listShowParameter, "querySummaryResults", new Object[] { rightSumFields.toArray(new String[0]) });

      if (listServiceResult.getSuccess()) {
        Object dataObj = listServiceResult.getData();
        // Only summaries whose field name was requested are kept, in the controller's order. If
        // the data is not a List, the controller's result is returned unchanged.
        if ((dataObj instanceof List)) {
          List<SummaryResult> datas = (List<SummaryResult>)dataObj;
          List<SummaryResult> returnValue = new ArrayList<>(sumFields.length);
          for (SummaryResult data : datas) {
            if (rightSumFields.contains(data.getFieldName())) {
              returnValue.add(data);
            }
          }
          listServiceResult = ListServiceResultBuilder.success(returnValue);
        }
      }
      if (span.isRealtime())
        span.addLocaleTag("summaryResult", SerializationUtils.toJsonString(listServiceResult));
      return
        listServiceResult;
    }
    catch (Throwable error)
    {
      primaryError = error; throw error;
    } finally {
      if (span != null) if (primaryError != null) try { span.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else span.close(); 
    }
    
  }

  /**
   * Checks the null parameter, then the bill form id, form id and app id, in that order, and
   * returns the first failure. A null return means the parameter is usable.
   */
  private ListServiceResult checkListQueryParameter(ListQueryParameter listQueryParameter)
  {
    if (listQueryParameter == null) {
      return ListServiceResultBuilder.errorOf(ResultCodeEnum.LIST_FAILED_LISTQUERYPARAMETER_NULL);
    }
    if (StringUtils.isBlank(listQueryParameter.getBillFormId())) {
      return ListServiceResultBuilder.errorOf(ResultCodeEnum.LIST_FAILED_BILLFORMID_NULL);
    }
    if (StringUtils.isBlank(listQueryParameter.getFormId())) {
      return ListServiceResultBuilder.errorOf(ResultCodeEnum.LIST_FAILED_FORMID_NULL);
    }
    if (StringUtils.isBlank(listQueryParameter.getAppId())) {
      return ListServiceResultBuilder.errorOf(ResultCodeEnum.LIST_FAILED_APPID_NULL);
    }
    return null;
  }

  /**
   * Optional values are copied only when non-blank or non-empty, so the ListShowParameter keeps
   * its own defaults otherwise. The appid custom parameter is set after the custom parameters, so
   * it is the value left under that key.
   */
  private ListShowParameter createListShowParameter(ListQueryParameter listQueryParameter) {
    ListShowParameter listShowParameter = new ListShowParameter();
    listShowParameter.setFormId(listQueryParameter.getFormId());
    listShowParameter.setBillFormId(listQueryParameter.getBillFormId());
    if (StringUtils.isNotBlank(listQueryParameter.getParentFormId()))
      listShowParameter.setParentFormId(listQueryParameter.getParentFormId());
    listShowParameter.setAppId(listQueryParameter.getAppId());
    if (StringUtils.isNotBlank(listQueryParameter.getFilterSchemeId())) {
      listShowParameter.setFilterSchemeId(listQueryParameter.getFilterSchemeId());
    }
    listShowParameter.setHasRight(listQueryParameter.isHasRight());
    listShowParameter.setIsolationOrg(listQueryParameter.isIsolationOrg());
    if (!CollectionUtils.isEmpty(listQueryParameter.getCustomParams())) {
      listShowParameter.setCustomParams(listQueryParameter.getCustomParams());
    }
    listShowParameter.setCustomParam("appid", listQueryParameter.getAppId());

    // The page is created without loading data; createContextAndInvokeMethod calls loadData itself
    // just before the query method.
    listShowParameter.setLoadData(false);
    return listShowParameter;
  }

  private FormServiceImpl getFormService()
  {
    return new FormServiceImpl();
  }

  /**
   * createConfig opens the page and reports its id under "pageId", and the view is then taken from
   * the current session. A blank id, a non-list view or a null return from the query each give a
   * distinct error result. An exception from loadData or the query is wrapped as a
   * methodInvocation KDException, and any Exception reaching the outer handler is wrapped as a bOS
   * KDException.
   */
  private ListServiceResult createContextAndInvokeMethod(ListShowParameter listShowParameter, String methodName, Object[] args)
  {
    try
    {
      String pageId = null;
      Map<String, Object> lspMaps = getFormService().createConfig(listShowParameter);
      pageId = (String)lspMaps.get("pageId");

      if (StringUtils.isBlank(pageId)) {
        return ListServiceResultBuilder.errorOf(ResultCodeEnum.LIST_FAILED_PAGEID_NULL);
      }

      IFormView formView = SessionManager.getCurrent().getView(pageId);
      if ((formView instanceof IListView)) {
        IListView listView = (IListView)formView;
        ListController listController = (ListController)listView.getService(IFormController.class);

        Object returnValue;
        try {
          listController.loadData();
          returnValue = invokeMethod(listView, listController, methodName, args);
          if (returnValue != null)
            return 
              ListServiceResultBuilder.success(returnValue);
          return 
            ListServiceResultBuilder.errorOf(ResultCodeEnum.LIST_FAILED_RETURNVALUE_NULL);
        } catch (Exception e) {
          throw new KDException(e, BosErrorCode.methodInvocation, new Object[] { e });
        }
        finally
        {
          // Releases the controller whether the query returned normally or threw.
          listController.release(null);
        }
      }
      return 
        ListServiceResultBuilder.errorOf(ResultCodeEnum.LIST_FAILED_NOT_LISTVIEW);
    }
    catch (Exception e) {
      throw new KDException(e, BosErrorCode.bOS, new Object[] { e });
    }
  }

  /**
   * Builds a service name such as "<controller class>.queryListRealCount@<formId>". That name,
   * with the arguments, is recorded by an audit scope that stays open while the method runs.
   * Reflection failures and exceptions thrown by the target propagate to the caller.
   */
  private Object invokeMethod(IFormView formView, Object object, String methodName, Object[] args)
    throws Exception
  {
    String serviceName = object.getClass().getName() + '.' + methodName + '@' + formView.getFormShowParameter().getFormId();
    Auditable audit = Audit.audit(FUNCTION_AUDIT_NAME + "," + SERVICE_AUDIT_PREFIX_NAME + serviceName, new Object[] { serviceName, args });

    Throwable primaryError = null;
    try { Class<?> objClass = object.getClass();
      Method method = null;
      // Null or empty args select the no-argument overload.
      if ((args == null) || (args.length == 0)) {
        method = objClass.getDeclaredMethod(methodName, new Class[0]);
      } else {
        // look the method up by the runtime types of the arguments
        Class<?>[] paramTypes = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
          paramTypes[i] = args[i].getClass();
        }
        // getDeclaredMethod searches only the runtime class itself, not its superclasses, and
        // needs an exact match of parameter types. An inherited method or a subtype-typed
        // parameter is therefore not found.
        method = objClass.getDeclaredMethod(methodName, paramTypes);
      }
      // Allows non-public controller methods to be invoked.
      if (!method.isAccessible())
        method.setAccessible(true);
      return 
        method.invoke(object, args);
    }
    catch (Throwable error)
    {
      primaryError = error; throw error;
    }
    finally
    {
      // The audit scope is closed on every exit, and a close failure after an error is added to
      // that error as suppressed.
      if (audit != null) if (primaryError != null) try { audit.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else audit.close();
    }
  }
}
