/*
 * Scheduled task that runs a full tips sync through the service factory's IHotTipsService; the
 * job's context and parameter map are not passed on.
 */
package kd.bos.service.tips;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;

/**
 * 在线提示同步的定时任务
 */
public class HotTipsSyncTask extends AbstractTask {

	/**
	 * 设置系统内置任务的唯一id，需要在实现类里给默认id加上一个特定的前缀，便于识别，同时也必须保证id的唯一性
	 */
	@Override
	public void setTaskId(String id) {
		super.setTaskId("HotTipsSyncTask" + id);
	}

	/**
	 * 定时任务具体执行的业务逻辑
	 */
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		IHotTipsService hotTipsService = ServiceFactory.getService(IHotTipsService.class);
		// With null, lastSyncTime comes from the sync-info table and dateTime is now.
		hotTipsService.syncTips(null);
	}
}
