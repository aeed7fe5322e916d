/*
 * Handles notification actions for a page session: button clicks, clearing notifications and
 * looking up the page's app id. The click and clear paths fetch the form view by pageId from the
 * current session and drive a NotificationClickProxy on it. They then tell
 * NotificationServiceHelper about an ignore or a clear and return the view's action results as
 * JSON. Any exception becomes a one-element error list. That list is recorded on the transaction
 * and the response header, logged, and returned as JSON.
 */
package kd.bos.mservice.notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.ExceptionHandler;
import kd.bos.mvc.SessionManager;
import kd.bos.notification.NotificationClickProxy;
import kd.bos.response.ResponseHeader;
import kd.bos.servicehelper.notification.NotificationServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 通知按钮点击事件处理服务实现
 */
public class NotificationFormServiceImpl implements NotificationFormService{
	
	private static Log log = LogFactory.getLog(NotificationFormServiceImpl.class);

	@Override
	public String notificationButtonClick(String pageId, String notificationId, String buttonKey, String params) {
		try {
			IFormView formView = SessionManager.getCurrent().getView(pageId);
			if(formView == null) {
				// An expired or unknown page gets a fixed JSON error object with code 100 instead
				// of an action list.
				return "{\"success\":false,\"error_desc\":\"pageId timeout\",\"error_code\":100}";
			}
			NotificationClickProxy notificationClickProxy = new NotificationClickProxy(formView, notificationId);
			notificationClickProxy.click(buttonKey);
			// Only the "ignore" key also sends an ignore notification for the current user, and
			// only after the proxy click has run.
			if("ignore".equals(buttonKey)) {
				NotificationServiceHelper.sendIgnoreNotification(RequestContext.get().getUserId(), notificationId);
			}
			List<Object> results = formView == null ? new ArrayList<>() : formView.getActionResult();
			return SerializationUtils.toJsonString(results);
		} catch (Exception ex) {
			List<Object> results = createJSONObjectException("", ex);
			String jsonString = SerializationUtils.toJsonString(results);
			log.error(jsonString);
			return jsonString;
		} 
	}

	@Override
	public String clearNotifications(String pageId, List<String> notificationIds) {
		// Delegates with level 0.
		return clearNotifications(pageId, notificationIds, 0);
	}
	
	@Override
	public String clearNotifications(String pageId, List<String> notificationIds, int level) {
		try {
			IFormView mainView = SessionManager.getCurrent().getView(pageId);
			// Every proxy is closed before the clear is sent. If a close throws, no clear
			// notification goes out and the error path runs. An empty id list still sends a clear
			// with that empty list.
			for (String notificationId : notificationIds) {
				NotificationClickProxy notificationClickProxy = new NotificationClickProxy(mainView, notificationId);
				notificationClickProxy.close();
			}
			NotificationServiceHelper.sendClearNotification(RequestContext.get().getUserId(), notificationIds, level);
			
			// Falls back to an empty action list when the session has no view for pageId.
			List<Object> results = mainView == null ? new ArrayList<>() : mainView.getActionResult();
			return SerializationUtils.toJsonString(results);
		} catch (Exception ex) {
			List<Object> results = createJSONObjectException("", ex);
			String jsonString = SerializationUtils.toJsonString(results);
			log.error(jsonString);
			return jsonString;
		} 
	}
	
	@Override
	public String getAppId(String pageId) {
		// A blank pageId, or no stored show parameter for it, yields "".
		if(StringUtils.isBlank(pageId)) {
			return "";
		}
		FormShowParameter parameter = SessionManager.getCurrent().getFormShowParameter(pageId);
		if(parameter != null) {
			return parameter.getServiceAppId();
		}
		return "";
	}
	
	private List<Object> createJSONObjectException(String method, Throwable ex) {
		TX.setResponseException(ex);
		List<Object> acts = new ArrayList<>();
		Map<String, Object> action = ExceptionHandler.HandlerErr(ex, "");
		acts.add(action);
		// The method name is appended to the "NotificationServiceInvoke/" prefix. Both callers
		// pass "", so the code is the bare prefix and the message is the exception's message.
		ResponseHeader.get().error(new ErrorCode("NotificationServiceInvoke/" + method, ex.getMessage()));
		return acts;
	}
}
