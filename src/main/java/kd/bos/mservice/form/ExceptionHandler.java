/*
 * Converts a throwable into a client action map of the form {"a": action name, "p": [parameter
 * map]} and reports it. loadData first peels wrapper exceptions, then picks the action from the
 * exception type and error code. It fills the parameter map with notification content, or with an
 * errorTitle and an errorInfo text holding the key, trace id, instance, time and an optional stack
 * trace. It then sends those parameters, tagged with account and operation context, to
 * AuditReports. Message and stack text are capped at printMaxSize characters.
 */
package kd.bos.mservice.form;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.audit.exception.report.AuditReports;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.privacy.PrivacyDataConstant;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.rule.BRErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.exception.XDBErrorCode;
import kd.bos.form.MessageTypes;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.logback.report.ReportObject;
import kd.bos.param.ParameterReader;

/**
 * 异常通用处理类，将异常转成js格式数据
 *
 */
public class ExceptionHandler {
	private static final Log log = LogFactory.getLog(ExceptionHandler.class);

	/**
	 * Character cap for any message or stack text put in the result; a 300000-character trace
	 * becomes its first 204800 characters plus "...".
	 */
	private final static int printMaxSize = 204800;

	/**
	 * 异常处理为客户端显示数据
	 * 
	 * @param ex
	 *            异常
	 * @return 客户端数据
	 */
	public static Map<String, Object> HandlerErr(Throwable ex, String key) {
		// key is only written into the errorInfo text, so it does not show up for KDBizException,
		// whose branch builds no errorInfo.
		return loadData(ex, key);
	}

	// 记录异常的表单名
	private static ThreadLocal<String> formName = new ThreadLocal<>();

	/**
	 * 记录异常的表单名
	 * 
	 * @param name
	 */
	public static void setFormName(String name) {
		formName.set(name);
	}

	// 空实现，不记录日志
	public static void LoggerErr(RuntimeException Ex){

	}

	/**
	 * 异常处理
	 * 
	 * @param Ex
	 *            异常
	 * @return
	 */
	private static Map<String, Object> loadData(Throwable Ex, String key) {

		// 处理特别的异常
		Map<String, Object> ClientPageAction = null;
		Map<String, Object> ClientActionParas = null;

		// Reflective calls hide the real failure inside InvocationTargetException, possibly
		// nested, so every layer is removed before classifying.
		while (Ex instanceof InvocationTargetException) {
			Ex = ((InvocationTargetException) Ex).getTargetException();
		}

		//aop异常处理，保留原始异常信息
		while(Ex.getCause()!=null){
			// A wrapper with no message, or one that repeats its cause's message, adds nothing, so
			// step down to the cause. Stop at the first exception whose message differs: a
			// RuntimeException("x") caused by IOException("x") becomes the IOException.
			String msg=Ex.getMessage();
			if(msg==null){
				Ex=Ex.getCause();
				continue;
			}
			String superMsg=Ex.getCause().getMessage();
			if(msg.equals(superMsg)){
				Ex=Ex.getCause();
				continue;
			}else {
				break;
			}
		}

		// Business errors are shown as a plain type 1 notification with their message; no
		// errorTitle or errorInfo is set here, so the report carries neither.
		if (Ex instanceof KDBizException) {
			KDException KDEx = (KDException) Ex;
			ClientPageAction = new HashMap<String, Object>();
			List<Object> paras = new ArrayList<Object>();
			ClientPageAction.put("p", paras);
			ClientActionParas = new HashMap<String, Object>();

			ClientPageAction.put("a", "ShowNotificationMsg");
			ClientActionParas.put("type", 1);
			ClientActionParas.put("content", getSafeErrorMessage(KDEx.getMessage()));
			paras.add(ClientActionParas);
			//规则校验器抛出的业务异常要和普通异常区分开
			if(BRErrorCode.isBRErrorCode(((KDBizException)Ex).getErrorCode())){
				// For rule-validator errors the action becomes showMessage; the earlier type and
				// content entries stay in the map, with msg as a fixed localized title and detail
				// holding the message.
				ClientPageAction.put("a", "showMessage");
				ClientActionParas.put("msg",ResManager.loadKDString("规则执行出错","ExceptionHandler_04",
						"bos-mservice-form",
						new Object[0]));
				ClientActionParas.put("detail",getSafeErrorMessage(KDEx.getMessage()));
				ClientActionParas.put("messageType", MessageTypes.Business);
			}
		} else if (Ex instanceof KDException) {
			// For other KDExceptions the error code picks the action, then title and stack info
			// are added regardless of which action was chosen.
			KDException KDEx = (KDException) Ex;
			ClientPageAction = new HashMap<String, Object>();
			List<Object> paras = new ArrayList<Object>();
			ClientPageAction.put("p", paras);

			ClientActionParas = new HashMap<String, Object>();
			setErrorShowNotiMsgOrErrMes(KDEx, ClientPageAction, ClientActionParas, log);
			
			SetExceptionErrorInfo(Ex, key, ClientActionParas);
			paras.add(ClientActionParas);
		} else if ((Ex instanceof RuntimeException || Ex instanceof SQLException)
				&& Ex.getCause() instanceof KDException) {
			// A RuntimeException or SQLException directly wrapping a KDException takes its action
			// from the inner exception's code, while the title and stack still come from the outer
			// exception.
			KDException KDEx = (KDException) Ex.getCause();
			ClientPageAction = new HashMap<String, Object>();
			List<Object> paras = new ArrayList<Object>();
			ClientPageAction.put("p", paras);

			ClientActionParas = new HashMap<String, Object>();
			setErrorShowNotiMsgOrErrMes(KDEx, ClientPageAction, ClientActionParas, log);

			SetExceptionErrorInfo(Ex, key, ClientActionParas);
			paras.add(ClientActionParas);
		} else if (Ex instanceof SQLException && Ex.getCause() instanceof SQLException
				&& Ex.getCause().getCause() instanceof KDException) {

			// Reaches only a two-level SQLException chain ending in a KDException; other chains,
			// such as a RuntimeException over a SQLException over a KDException, fall to the
			// generic branch.
			KDException KDEx = (KDException) Ex.getCause().getCause();
			ClientPageAction = new HashMap<String, Object>();
			List<Object> paras = new ArrayList<Object>();
			ClientPageAction.put("p", paras);

			ClientActionParas = new HashMap<String, Object>();
			
			setErrorShowNotiMsgOrErrMes(KDEx, ClientPageAction, ClientActionParas, log);

			SetExceptionErrorInfo(Ex, key, ClientActionParas);
			paras.add(ClientActionParas);
		} else {
			// Any other throwable gets showErrMsg with title and stack info.
			ClientPageAction = new HashMap<String, Object>();
			List<Object> paras = new ArrayList<Object>();
			ClientPageAction.put("p", paras);
			ClientActionParas = new HashMap<String, Object>();

			ClientPageAction.put("a", "showErrMsg");
			SetExceptionErrorInfo(Ex, key, ClientActionParas);
			paras.add(ClientActionParas);
		}

		// Reporting happens for every branch, including business errors.
		reportException(ClientActionParas);
		return ClientPageAction;
	}

	/**
	 * 错误消息的最大长度限制在 {@value #printMaxSize}
	 *
	 * @param message 消息
	 * @return String
	 */
	private static String getSafeErrorMessage(final String message) {

		// A null message becomes "", and a 204801-character message becomes 204800 characters plus
		// "..." (204803 in all).
		String result = (message == null) ? "" : message;
		if (message != null && message.length() > printMaxSize) {
			result = message.substring(0, printMaxSize) + "...";
		}
		return result;
	}

	/**
	 * 错误消息的最大长度限制在 {@value #printMaxSize}
	 *
	 * @param buffer StringBuffer
	 * @return String
	 */
	private static String getSafeErrorMessage(final StringBuffer buffer) {

		// Same cap as the String overload, applied to a StringBuffer; a null buffer yields "".
		String message = "";
		if (buffer != null) {
			if (buffer.length() > printMaxSize) {
				message = buffer.substring(0, printMaxSize) + "...";
			} else {
				message = buffer.toString();
			}
		}
		return message;
	}

	/**
	 * 设置异常显示
	 * 
	 * @param kdEx
	 * @param clientPageAction
	 * @param clientActionParas
	 * @param log
	 */
	@SuppressWarnings("deprecation")
	private static void setErrorShowNotiMsgOrErrMes(KDException kdEx, Map<String, Object> clientPageAction,
			Map<String, Object> clientActionParas, Log log) {
		// With no error code the action is always showErrMsg.
		ErrorCode errorCode = kdEx.getErrorCode();
		if (errorCode != null) {
			String message = errorCode.getMessage();
			// Only the XDB codes below, the bos.orm.read.dataNotExist code and the privacy warning
			// code become a type 1 notification and are logged at error level here; any other code
			// falls back to showErrMsg without logging.
			if (errorCode.equals(XDBErrorCode.xdbSqlRWTimeOut)) {
				clientPageAction.put("a", "ShowNotificationMsg");
				clientActionParas.put("type", 1);
				// The table-split lock shows fixed localized text instead of the error code's own
				// message.
				clientActionParas.put("content", ResManager.loadKDString("正在进行水平分表操作，表单读写已被锁定，请等待水平分表完成。",
						"ExceptionHandler_3",
						"bos-mservice-form",
						new Object[0]));
				log.error(message, kdEx);
			} else if (XDBErrorCode.xdbMultiDBWrited.equals(errorCode)) {
				clientPageAction.put("a", "ShowNotificationMsg");
				clientActionParas.put("type", 1);
				clientActionParas
						.put("content",
								ResManager
										.loadKDString(
												"操作失败，当前操作在事务中跨库写入数据，详情请查看日志。",
												"ExceptionHandler_4",
												"bos-mservice-form",
												new Object[0]));
				log.error(message, kdEx);
			} else if (errorCode.equals(XDBErrorCode.xdbDeleteShardingColumn)
					|| errorCode.equals(XDBErrorCode.xdbUpdateShardingColumn)
					|| errorCode.equals(XDBErrorCode.xdbRenameTable)
					|| errorCode.equals(XDBErrorCode.xdbDeleteShardingTable)
					|| "bos.orm.read.dataNotExist".equals(errorCode.getCode())) {
				clientPageAction.put("a", "ShowNotificationMsg");
				clientActionParas.put("type", 1);
				// These codes show the error code's message, whereas the privacy warning below
				// shows the exception's message.
				clientActionParas.put("content", getSafeErrorMessage(message));
				log.error(message, kdEx);
			} else if (PrivacyDataConstant.WARNCODE.equals(errorCode)){
				clientPageAction.put("a", "ShowNotificationMsg");
				clientActionParas.put("type", 1);
				clientActionParas.put("content", getSafeErrorMessage(kdEx.getMessage()));
				log.error(message, kdEx);
			} else {
				clientPageAction.put("a", "showErrMsg");
			}
		}else{
			clientPageAction.put("a", "showErrMsg");
		}
	
	}

	/**
	 * 获取该实例所属账套名称
	 * 
	 * @return
	 */
	private static String getAccountName() {
		// Without a RequestContext for this thread, or for an unknown account, the name is empty.
		RequestContext ctx = RequestContext.get();
		if (ctx == null) {
			return "";
		}
		Account account = AccountUtils.getAccountById(ctx.getAccountId());
		if (account != null) {
			return account.getAccountName();
		} else {
			return "";
		}

	}

	/**
	 * 上传异常到统一平台
	 * 
	 * @param ClientActionParas
	 */
	private static void reportException(Map<String, Object> ClientActionParas) {
		// 采用报警对象的方式提交异常信息
		ReportObject reportObject = new ReportObject();
		// An empty acctname tag means no RequestContext on this thread or an unknown account.
		reportObject.tag("acctname", getAccountName());
		// 此处的errormsg实际为异常标题
		reportObject.tag("errormsg", (String) ClientActionParas.get("errorTitle"));
		reportObject.tag("stack", (String) ClientActionParas.get("errorInfo"));
		reportObject.tag("ver", BOSRuntime.getVersion());
		// Form, app and operation tags are added only when an OperationContext is bound to the
		// current thread.
		OperationContext oc = OperationContext.get();
		if (oc != null) {
			reportObject.tag("appid",oc.getAppId());
			
			reportObject.tag("formid", oc.getFormId());
            reportObject.tag("formname", oc.getFormName());
			reportObject.tag("opkey",oc.getOpKey());
			reportObject.tag("methodname", oc.getOpMethod());
			
			
		}
		AuditReports.report(false, reportObject);
	}

	/**
	 * 设置前端异常数据
	 * 
	 * @param Ex
	 *            异常
	 * @return 前端对应数据
	 */
	private static void SetExceptionErrorInfo(Throwable Ex, String key, Map<String, Object> ClientActionParas) {
		// errorInfo is CRLF-separated text: key, trace id, instance id, then a localized time
		// label with the current date, and optionally a stack section.
		StringBuilder oSB = new StringBuilder();
		
		oSB.append("\r\nKey: ").append(key).append("\r\n");	
		
		RequestContext ctx = RequestContext.get();
		// Without a RequestContext this appends the text "null" as the trace id.
		oSB.append("TraceId：").append((ctx != null) ? ctx.getTraceId() : null).append("\r\n");
		oSB.append("Instance：").append(Instance.getInstanceId()).append("\r\n");
		oSB.append(ResManager.loadKDString("发生时间：","ExceptionHandler_0","bos-mservice-form",new Object[0]))
		        .append(new Date().toString()).append("\r\n");
		if (isShowStackTrace()) {// 是否显示调用堆栈信息，以此来控制生产环境不显示堆栈信息
			oSB.append("===================================================\r\n");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// Prints the already unwrapped exception, so peeled wrappers do not appear in the
			// trace.
			Ex.printStackTrace(pw);
			oSB.append(ResManager.loadKDString("调用堆栈：","ExceptionHandler_1","bos-mservice-form",new Object[0]))
	             .append("\r\n");
            StringBuffer buffer = sw.getBuffer();			
			oSB.append(getSafeErrorMessage(buffer)).append("\r\n");
			
			// After the text is copied, emptying the writer's buffer and trimming it to size drops
			// its large backing array early.
			if (buffer != null) {
				buffer.setLength(0);
				buffer.trimToSize();
			}
			
		}
		// The title is the application name, a colon and the capped message; a null message gives
		// just the name followed by ":".
		ClientActionParas.put("errorTitle", Instance.getAppName() + ":" + getSafeErrorMessage(Ex.getMessage()));
		ClientActionParas.put("errorInfo", oSB.toString());
	}

	/**
	 * 获取堆栈异常
	 * 
	 * @return
	 */
	private static boolean isShowStackTrace() {
		// A system property of exactly "true" forces stack traces on; any other value leaves the
		// decision to the cached public parameter.
		String showStackTrace = System.getProperty("exception_showstacktrace");
		if (showStackTrace != null && "true".equals(showStackTrace))
			return true;
		// Without the showstacktrace parameter, or with an empty cache, no stack trace is shown.
		Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
		if (cache != null && cache.size() > 0) {
			Object isShowStackTrace = cache.get("showstacktrace");
			if (isShowStackTrace != null) {
				return ((Boolean) isShowStackTrace).booleanValue();
			}
		}
		return false;
	}
}
