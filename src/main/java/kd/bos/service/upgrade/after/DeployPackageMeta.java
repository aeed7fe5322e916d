/*
 * Rebuilds runtime form metadata for a deploy task through two entry points. rebuildAllMeta picks
 * the forms to rebuild and splits them into task groups with RebuildStrategy. It then hands the
 * groups to RebuildService.dispatch and advances the shared DeployState progress at each stage.
 * batchRebuildForm takes a map of form ids plus task id, version, app group and dispatch task id,
 * loads those forms and attaches each form's database route. It rebuilds them in sequential
 * batches, each run as Builder callables on one static pool and merged into success and failed
 * BuildResult lists.
 */
package kd.bos.service.upgrade.after;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.env.EnvContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.instance.Instance;
import kd.bos.metadata.BuildFormDesignMeta;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetaRebuilder;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BasedataEntitymetaReader;
import kd.bos.mservice.form.ExceptionHandler;
import kd.bos.service.upgrade.DeployPackageParam;
import kd.bos.service.upgrade.entity.BuildResult;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.threads.ThreadPools;

public class DeployPackageMeta {
	
	/**
	 * One pool shared by every instance and call of this class, sized DePaUtil.MAX_THREADS;
	 * rebuildFormMetas never submits more than that many builders per invokeAll round.
	 */
	private static ExecutorService es = ThreadPools.newExecutorService("DeployPackageMeta-Thread", DePaUtil.MAX_THREADS);

	/**
	 * Returns 2 when formId is blank, without touching MetaRebuilder, and 1 after a rebuild
	 * returns normally. buildSingleMeta reads 2 as an empty-query warning and 1 as success. An
	 * exception from MetaRebuilder is not caught here, so it reaches buildSingleMeta and becomes a
	 * failed result with code 0.
	 */
	@SuppressWarnings("unused")
	protected int rebuildRuntimeMetaById(String formId, String runtimeVer, String appGroup) {
		if (StringUtils.isBlank(formId)) {
			return 2;
		}
		MetaRebuilder mr = new MetaRebuilder(appGroup);
		mr.rebuildRuntimeMetaById(formId);
		return 1;
	}

	
	/**
	 * A null rebuild type is treated as Deploy. Progress is written to deployState before and
	 * after each stage, and the returned map is whatever RebuildService.dispatch produces.
	 */
	public Map<String, Object> rebuildAllMeta(DeployPackageParam dpParam, DeployState deployState) {
		
		RebuildType rebuildType = dpParam.getRebuildType() == null ? RebuildType.Deploy: dpParam.getRebuildType();
		
		DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
				String.format(ResManager.loadKDString("开始执行元数据重建，重建类型：%1$s ,diffVer:%2$s。",
						"DeployPackageMeta_8", "bos-mservice-form"), 
						rebuildType.name(), dpParam.isDiffVer()));
		Map<String, Object> metaResult = new HashMap<String, Object>(16);
		// Deploy scales every progress step by 0.7, other types by 1. For Deploy, progress is 0.07
		// after querying, 0.14 after splitting and 0.7 once dispatch returns; other types move
		// through 0.1, 0.2 and 1.
		BigDecimal factor = rebuildType == RebuildType.Deploy ? BigDecimal.valueOf(0.7): new BigDecimal(1);

		long start = System.currentTimeMillis();
		// With diffVer off this is every form MetaRebuilder reports for the app group; with it on,
		// only forms whose runtime version differs from their merge version.
		List<BuildFormDesignMeta> metas = getNeedRebuildMetas(dpParam, dpParam.getAppGroup());
		deployState.setProgress(BigDecimal.valueOf(0.1).multiply(factor));

		long getEnd = System.currentTimeMillis();

		DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
				String.format(ResManager.loadKDString("获取到需要重建的元数据%1$s个，耗时：%2$s ， 开始按控制策略分割...",
						"DeployPackageMeta_9", "bos-mservice-form"), 
						metas.size(), (getEnd-start))); 

		List<BuildTaskGroup> taskGroupList = RebuildStrategy.getTaskGroup(metas, dpParam);

		deployState.setProgress(BigDecimal.valueOf(0.2).multiply(factor));

		long splitEnd = System.currentTimeMillis();

		DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
				String.format(ResManager.loadKDString("按控制策略供分割为：%1$s个任务组，耗时：%2$s, 开始执行节点分发...",
						"DeployPackageMeta_10", "bos-mservice-form"),
						taskGroupList.size(), (splitEnd-getEnd)));

		metaResult = RebuildService.dispatch(taskGroupList, deployState, factor);
		deployState.setProgress(factor);

		long dispatchEnd = System.currentTimeMillis();
		DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
				String.format(ResManager.loadKDString("元数据重建执行结束，本次全部重建执行耗时：%s",
						"DeployPackageMeta_11", "bos-mservice-form"), 
						(dispatchEnd-splitEnd)));
		
		// The same cache is cleared at the start of each batchRebuildForm call, so basedata entity
		// metadata is dropped both before a batch rebuild and after a full run.
		BasedataEntitymetaReader.removeLocalCache();
		
		return metaResult;
	}

	/**
	 * taskId and dispatchTaskId are unboxed to long. A missing key or a value that is not a Long
	 * therefore throws before anything is logged.
	 */
	public Map<String, Object> batchRebuildForm(Map<String, Object> param) {
		Map<String, Object> metaResult = new HashMap<String, Object>(16);
		@SuppressWarnings("unchecked")
		List<String> ids = (List<String>) param.get("ids");
		long taskId = (long) param.get("taskId");
		String ver = (String) param.get("ver");
		String appGroup = (String) param.get("appGroup");
		long dispatchTaskId = (long) param.get("dispatchTaskId");

		DeployLog.info(taskId, ver, DeployCategory.Dym, String.format(
				ResManager.loadKDString("dispatchTaskId：%1$s 执行服务实例为：%2$s",
						"DeployPackageMeta_12", "bos-mservice-form"), 
				dispatchTaskId, Instance.getInstanceId()));
		// A null id list returns an empty map with no COUNT, SUCCESS or FAILED keys. Callers must
		// allow for that.
		if (ids == null) {
			return metaResult;
		}
		
		BasedataEntitymetaReader.removeLocalCache();

		long start = System.currentTimeMillis();

		// Ids with no row in t_meta_formdesign drop out silently, so count can be smaller than
		// ids.size(). The runtime version stays unset on this path.
		List<BuildFormDesignMeta> metas = getRebuildFormDesignMeta(ids);
		Map<String, String> dbRouteMap = getDBRouteKey(metas);
		// Forms with no app relation keep a null route key, which buildSingleMeta turns into an
		// empty string.
		metas.forEach(meta->{
			if (dbRouteMap.containsKey(meta.getId())) {
				meta.setDbRouteKey(dbRouteMap.get(meta.getId()));
			}
		});

		long getEnd = System.currentTimeMillis();
		long getCost = getEnd - start;

		int count = metas == null ? 0 : metas.size();
		// Logged only. For example, 25 forms with a batch size of 10 give ceil(2.5) = 3 batches of
		// 10, 10 and 5.
		int times = (int) Math.ceil((double) count / getMetaBatchSize());

		if (DePaUtil.isSplit) {
			DeployLog.info(taskId, ver, DeployCategory.Dym, String.format(
					ResManager.loadKDString("dispatchTaskId：%1$s 本次需重建元数据共： %2$s个，查询耗时：%3$s ms，分为：%4$s批, 每批：%5$s个",
							"DeployPackageMeta_5", "bos-mservice-form"), 
					dispatchTaskId, count, getCost, times, getMetaBatchSize()));
		}
		// Batches run one after another, and each batch's results are appended here before the
		// next one starts.
		List<BuildResult> successResult = Collections.synchronizedList(new ArrayList<BuildResult>());
		List<BuildResult> failedResult = Collections.synchronizedList(new ArrayList<BuildResult>());

		int iterator = 1;
		for (int i = 0; i < metas.size(); i = i + getMetaBatchSize()) {
			int startIndex = i;
			int endIndex = i + getMetaBatchSize();

			if (endIndex > metas.size()) {
				endIndex = metas.size();
			}
			if (DePaUtil.isSplit) {
				DeployLog.info(taskId, ver, DeployCategory.Dym, 
						String.format(ResManager.loadKDString("dispatchTaskId: %1$s 正在执行第  %2$s 批",
								"DeployPackageMeta_1", "bos-mservice-form"), 
								 dispatchTaskId, iterator));
			}
			// rebuildFormMetas blocks until every builder of this slice has finished or timed out.
			// Outer batches therefore never overlap, and a KDException from it aborts the
			// remaining batches.
			Map<String, Object> result = rebuildFormMetas(metas.subList(startIndex, endIndex), appGroup);
			this.mergeResult(successResult, failedResult, result);
			String rebuildMsg = JSON.toJSONString(result, true);
			if (DePaUtil.isSplit) {
				DeployLog.info(taskId, ver, DeployCategory.Dym, 
						String.format(ResManager.loadKDString("dispatchTaskId: %1$s 第  %2$s 批重建结果为：%3$s",
								"DeployPackageMeta_6", "bos-mservice-form"), 
								 dispatchTaskId, iterator, rebuildMsg));
			}
			++iterator;
		}

		long rebuildCost = System.currentTimeMillis() - getEnd;

		metaResult.put(DePaUtil.FAILED, failedResult);
		metaResult.put(DePaUtil.SUCCESS, successResult);

		// COUNT is the number of forms found, not the number of results. Timed-out builders add
		// one failed entry each instead of one per form.
		metaResult.put(DePaUtil.COUNT, count);
		metaResult.put(DePaUtil.GETCOST, getCost);
		metaResult.put(DePaUtil.REBUILDCOST, rebuildCost);
		return metaResult;
	}

	/**
	 * The empty check keeps the query from being built with an empty IN list.
	 */
	private static List<BuildFormDesignMeta> getRebuildFormDesignMeta(List<String> ids) {

		if (ids == null || ids.isEmpty()) {
			return new ArrayList<BuildFormDesignMeta>(0);
		}

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("SELECT FId, Fnumber, FModelType, FType, FMasterId from t_meta_formdesign WHERE ");
		sqlBuilder.appendIn("fid", ids.toArray());
		return queryBuildFormDesignMeta(sqlBuilder);

	}

	/**
	 * forms is returned as-is when diffVer is off. Otherwise forms are matched to runtime versions
	 * by number, and a form with no runtime version passes null into compareRuntimeVersion. Only
	 * forms the comparison reports as different are kept, each carrying the runtime version it was
	 * compared with.
	 */
	private List<BuildFormDesignMeta> getNeedRebuildMetas(DeployPackageParam dpParam, String buildAppGroup) {
		List<BuildFormDesignMeta> metas = new ArrayList<BuildFormDesignMeta>(10);
		MetaRebuilder mr = new MetaRebuilder(buildAppGroup);
		List<BuildFormDesignMeta> forms = mr.getAllRebuildFormDesignMeta();
		if (forms == null) {
			return metas;
		}
		if (!dpParam.isDiffVer()) {
			return forms;// 跳出执行
		}
		List<String> numbers = new ArrayList<String>(10);
		for (BuildFormDesignMeta meta : forms) {
			numbers.add(meta.getNumber());
		}
		Map<String, String> runtimeVerMap = MetadataDao.getRuntimeMetaVersion(numbers);
		
		DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
				String.format(ResManager.loadKDString("本次重建查询到元数据个数：%1$s，运行时版本个数：%2$s，开始比较版本...",
						"DeployPackageMeta_7", "bos-mservice-form"), 
						 numbers.size(), runtimeVerMap.size()));

		for (BuildFormDesignMeta meta : forms) {
			String runtimeVer = runtimeVerMap.get(meta.getNumber());
			String mergerVersion = meta.getMergeVersion();
			if (!MetadataDao.compareRuntimeVersion(mergerVersion, runtimeVer)) {
				meta.setRuntimeVer(runtimeVer);
				metas.add(meta);
			}
		}
		
		return metas;
	}
	
	/**
	 * Maps each row to a BuildFormDesignMeta with id, number, model type, dev type and master id.
	 * The order follows the database result, not the requested ids.
	 */
	private static List<BuildFormDesignMeta> queryBuildFormDesignMeta(SqlBuilder sqlBuilder) {
		ResultSetHandler<List<BuildFormDesignMeta>> action = new ResultSetHandler<List<BuildFormDesignMeta>>() {
			public List<BuildFormDesignMeta> handle(ResultSet rs) throws Exception {
				List<BuildFormDesignMeta> list = new ArrayList<BuildFormDesignMeta>(10);
				while (rs.next()) {
					String modelType = rs.getString("FModelType");
					BuildFormDesignMeta meta = new BuildFormDesignMeta();
					meta.setId(rs.getString("FId"));
					meta.setNumber(rs.getString("FNumber"));
					meta.setModelType(modelType);
					meta.setDevType(rs.getString("FType"));
					meta.setMasterId(rs.getString("FMasterId"));
					list.add(meta);
				}
				return list;
			}
		};
		return DB.query(DBRoute.meta, sqlBuilder, action);
	}
	/**
	 * Joins each form to its business app through T_Meta_BizUnitRelForm and maps form id to the
	 * app's fdbroute. Rows with a blank form id are skipped. If one form is related to several
	 * apps, the row read last decides the route.
	 */
	private Map<String, String> getDBRouteKey(List<BuildFormDesignMeta> metas) {
		Map<String, String> dbRouteMap = new HashMap<>(16);
		if (metas == null) {
			return dbRouteMap;
		}

		SqlBuilder sql = new SqlBuilder();
		sql.append("select a.fdbroute ,b.fformid from T_Meta_BizApp a "
				+ "inner join T_Meta_BizUnitRelForm b on a.fid = b.fbizappid");
		List<String> formIdList = new ArrayList<String>(metas.size());
		metas.forEach(meta->formIdList.add(meta.getId()));
		sql.append(" where ").appendIn("b.fformid", formIdList.toArray(new Object[formIdList.size()]));
		
		return DB.query(DBRoute.meta, sql, new ResultSetHandler<Map<String, String>>() {
			@Override
			public Map<String, String> handle(ResultSet rs) throws Exception {
				Map<String, String> dbRouteMap = new HashMap<String, String>(16);
				while (rs.next()) {
					String dbRoute = rs.getString(1);
					String formId = rs.getString(2);
					if (StringUtils.isNotBlank(formId)) {
						dbRouteMap.put(formId, dbRoute);
					}
				}
				return dbRouteMap;
			}
		});
	}

	/**
	 * A null map or a missing key adds nothing. The values are cast to BuildResult collections
	 * without checking.
	 */
	@SuppressWarnings("unchecked")
	private void mergeResult(List<BuildResult> successResult, List<BuildResult> failedResult,
			Map<String, Object> result) {
		if (result != null && result.get(DePaUtil.FAILED) != null) {
			failedResult.addAll((Collection<BuildResult>) result.get(DePaUtil.FAILED));
		}
		if (result != null && result.get(DePaUtil.SUCCESS) != null) {
			successResult.addAll((Collection<BuildResult>) result.get(DePaUtil.SUCCESS));
		}
	}

	/**
	 * Splits metas into Builder chunks of BATCH_SIZE, then runs them in rounds of MAX_THREADS. For
	 * example, 10 forms with BATCH_SIZE 3 give builders of 3, 3, 3 and 1; with MAX_THREADS 2 they
	 * run as two rounds of two.
	 */
	private Map<String, Object> rebuildFormMetas(List<BuildFormDesignMeta> metas, String appGroup) {
		List<BuildResult> successResult = Collections.synchronizedList(new ArrayList<BuildResult>());
		List<BuildResult> failedResult = Collections.synchronizedList(new ArrayList<BuildResult>());
		List<Builder> tasks = new ArrayList<Builder>(10);
		for (int i = 0; i < metas.size(); i = i + DePaUtil.BATCH_SIZE) {
			int startIndex = i;
			int endIndex = i + DePaUtil.BATCH_SIZE;

			if (endIndex > metas.size()) {
				endIndex = metas.size();
			}
			// The caller's RequestContext is captured here because call runs on a pool thread and
			// copies it onto that thread.
			Builder builder = new Builder(metas.subList(startIndex, endIndex), RequestContext.get());
			builder.setAppGroup(appGroup);
			builder.setTime(System.currentTimeMillis());
			tasks.add(builder);
		}
		try {
			List<Future<List<BuildResult>>> results = new ArrayList<Future<List<BuildResult>>>(tasks.size());
			for (int i = 0; i < tasks.size(); i = i + DePaUtil.MAX_THREADS) {
				int startIndex = i;
				int endIndex = i + DePaUtil.MAX_THREADS;
				if (endIndex > tasks.size()) {
					endIndex = tasks.size();
				}

				// Copied so the list handed to invokeAll is independent of the tasks list.
				List<Builder> batchTasks = new ArrayList<Builder>(tasks.subList(startIndex, endIndex));
				// Every builder in the round gets the same start time, so waitCost measures only
				// the wait within its own round, not the time spent on earlier rounds.
				long time = System.currentTimeMillis();
				for (Builder builder : batchTasks) {
					builder.setTime(time);
				}
				// invokeAll blocks until every task in this slice finishes, or the build timeout cancels
				// it, so at most MAX_THREADS builders run per round; the next slice starts only after
				// the slowest one ends.
				results.addAll(es.invokeAll(batchTasks, DePaUtil.getBuildTimeOut(), TimeUnit.MINUTES));
			}

			long buildTimeOut = DePaUtil.getBuildTimeOut();

			results.forEach(item -> {
				try {
					// The futures are already done or cancelled after invokeAll, so this timeout rarely
					// applies; any exception from the builder (including a failure inside call or a
					// cancel) is turned into one failed entry without a form id or number.
					List<BuildResult> brs = item.get(buildTimeOut, TimeUnit.MINUTES);
					if (brs != null) {
						brs.forEach(r -> {
							if (r.isSuccess()) {
								successResult.add(r);
							} else {
								failedResult.add(r);
							}
						});
					}

				} catch (Exception e1) {
					BuildResult rErr = new BuildResult();
					rErr.setSuccess(false);
					rErr.setMessage(String.format(
							ResManager.loadKDString("构建Form元数据失败：%s", "DeployPackageMeta_4", "bos-mservice-form"),
							DePaUtil.getErrorMsg(e1)));
					failedResult.add(rErr);
				}
			});

		} catch (Exception e) {
			ErrorCode ec = new ErrorCode("BOS_META", e.getMessage());
			throw new KDException(e, ec, new Object[0]);
		}

		Map<String, Object> result = new HashMap<String, Object>();
		// COUNT is the size of the slice given to this call. The lists hold one entry per rebuilt
		// form, plus one per builder that failed as a whole.
		result.put(DePaUtil.COUNT, metas.size());
		result.put(DePaUtil.FAILED, failedResult);
		result.put(DePaUtil.SUCCESS, successResult);
		return result;
	}
	
	/**
	 * Callable that rebuilds one chunk of forms in order on a pool thread. Each form's failure is
	 * caught inside buildSingleMeta, so one bad form does not stop the rest of its chunk.
	 */
	private class Builder implements Callable<List<BuildResult>> {
		private List<BuildFormDesignMeta> metas;
		private RequestContext requestContext;
		private long time;
		private String appGroup;

		public Builder(List<BuildFormDesignMeta> metas, RequestContext rc) {
			this.requestContext = rc;
			this.metas = metas;
			// This runs on the thread that creates the builder, not on the pool thread that later
			// runs call.
			DB.__setIgnoreCheckThreadGetMaxConnectionCount(true);
		}
		
		public void setAppGroup(String appGroup) {
			this.appGroup = appGroup;
		}

		public void setTime(long time) {
			this.time = time;
		}
		@Override
		public List<BuildResult> call() throws Exception {
			// The copied request context and the "rebuild.speed.model" ThreadCache flag are set on
			// the pool thread before any form is rebuilt.
			RequestContext.copyAndSet(this.requestContext);
			ThreadCache.put("rebuild.speed.model", "true");
			List<BuildResult> results = new ArrayList<BuildResult>(10);
			int i = 0;
			if (this.metas != null) {
				long ts = System.currentTimeMillis();// 重建时间
				long waitCost = ts - this.time;
				// 只有第一个元数据记录排队等待耗时
				for (BuildFormDesignMeta meta : this.metas) {
					if(i == 0) {
						results.add(this.buildSingleMeta(meta, waitCost));
					}else{
						results.add(this.buildSingleMeta(meta, 0L));
					}
					i++;
				}
			}
			return results;
		}

		/**
		 * Builds one BuildResult. Code 1 means rebuilt, 2 means blank form id (still counted as
		 * success with a warning message), 3 means same version, and 0 means an exception. cost
		 * runs from the start of this method to the moment the message is formatted.
		 */
		private BuildResult buildSingleMeta(BuildFormDesignMeta meta, long waitCost) {
			String number = meta.getNumber();
			String formId = meta.getId();
			String runtimeVer = meta.getRuntimeVer();
			String modelType = meta.getModelType();
			String dbRouteKey = meta.getDbRouteKey() == null ? "" : meta.getDbRouteKey();
			long ts = System.currentTimeMillis();// 重建时间

			boolean success = true;
			String message = "";
			long cost = 0L;
			int ret = 1;
			try {

				// The form number is passed as both formId and formname in the environment
				// context.
				setEnvContext("bos", number, number, "rebuildRuntimeMetaByNumber", "MetadataDao");
				// The route key is stored in ThreadCache under the form id for the length of the
				// rebuild call.
				ThreadCache.put(formId + ".DBRouteKey", dbRouteKey);
				ret = rebuildRuntimeMetaById(formId, runtimeVer, this.appGroup);
				ThreadCache.remove(formId + ".DBRouteKey");
				if (ret == 2) { // 查询为空
					cost = System.currentTimeMillis() - ts;
					message = String.format("%s is null : BUILD WARNING!! cost: %s ms", number, cost);
				} else if (ret == 3) {
					String caption = "";
					// The caption is read from FormMetadataCache only when this builder's app
					// group is the current one; otherwise the message shows an empty caption.
					if(AppGroupUtils.getCurrentAppGroup().equals(this.appGroup)) {
						FormConfig config = FormMetadataCache.getFormConfig(number);
						caption = config.getCaption().toString();	
					}
					cost = System.currentTimeMillis() - ts;
					message = String.format("%s:%s BUILD SUCCESSFUL(same version, not rebuilding)! cost: %s ms", number,
							caption, cost);
				}
				if (ret == 1) {
					// Print templates get a separate message without a caption lookup.
					if (!"PrintModel".equalsIgnoreCase(modelType)) {// 打印模板
						String caption = "";
						if(AppGroupUtils.getCurrentAppGroup().equals(this.appGroup)) {
							FormConfig config = FormMetadataCache.getFormConfig(number);
							caption = config.getCaption().toString();	
						}
						cost = System.currentTimeMillis() - ts;
						message = String.format("%s:%s BUILD SUCCESSFUL! cost: %s ms", number, caption, cost);
					} else {
						cost = System.currentTimeMillis() - ts;
						message = String.format("PrintModel:%s BUILD SUCCESSFUL! cost: %s ms", number, cost);
					}
				}

			} catch (Exception e) {
				success = false;
				ret = 0;
				String cacheId = MetaCacheUtils.getDistributeCache(number, "formid", 0);
				cost = System.currentTimeMillis() - ts;
				message = String.format("%s  error: BUILD FAILED!!!, %s,formid:%s,cacheid：%s, cost:%s ms。",
						number, ExceptionHandler.HandlerErr(e, number), formId, cacheId, cost);
			}

			return new BuildResult(formId, number, waitCost, success, ret, message, cost);
		}

		/**
		 * Writes five thread-level EnvContext keys so that work done during the rebuild runs with
		 * this form's identity.
		 */
		private void setEnvContext(String appId, String formId, String formname, String method, String opKey) {
			EnvContext.thread().set("appId", appId);
			EnvContext.thread().set("formId", formId);
			EnvContext.thread().set("formname", formname);
			EnvContext.thread().set("methodName", method);
			EnvContext.thread().set("opkey", opKey);
		}

	}
	
	/**
	 * A configured size of 0 falls back to 10, which keeps the batch loop in batchRebuildForm from
	 * stepping by zero.
	 */
	private int getMetaBatchSize() {
		return DePaUtil.META_BATCH_SIZE == 0 ? 10: DePaUtil.META_BATCH_SIZE;
	}
}
