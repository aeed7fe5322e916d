/*
 * Tracks one deploy task's progress and status strings in a distributed cache, each under the key
 * "bos_deploy_cache_" + taskId + "_" + suffix, for example "bos_deploy_cache_42_deploy_progress".
 * Every write sets a 3600-second timeout. Progress is stored as an integer percentage string, and
 * setProgress and addProgress cap it at 99, so only finish() records 100. Constructing an instance
 * resets the task's progress to "0".
 */
package kd.bos.service.upgrade.entity;

import java.math.BigDecimal;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;

public class DeployState {
	
	private static final String BOS_DEPLOY_CACHE = "bos_deploy_cache_";
	
	private static final int CACHE_TIMEOUT = 3600;

	private static final String DEPLOY_PROGRESS = "deploy_progress";
	
	private static final String METADATA_REBUILD = "metadata_rebuild";
	
	private static final String METADATA_REBUILD_STATE = "metadata_rebuild_state";

	private static final String DEPLOY_RESEND_STATE = "deploy_resend_state";

	public static final String DEPLOY_INSTANCE_ID = "deploy_instance_id";

	public static final String DEPLOY_STATUS_FAILED = "0";

	public static final String DEPLOY_STATUS_SUCCESS = "1";

	public static final String DEPLOY_STATUS_EXECUTING = "2";

	private static final BigDecimal FINISH = new BigDecimal(1);
	
	private DistributeSessionlessCache cache;
	
	private String progressKey;
	
	private String rebuildStatus;
	
	private String rebuildRes;

	private String deployResendState;

	private String instanceKey;
	
	public DeployState(long taskId){
		this.progressKey = BOS_DEPLOY_CACHE + taskId + "_" + DEPLOY_PROGRESS;
		this.rebuildStatus = BOS_DEPLOY_CACHE + taskId + "_" + METADATA_REBUILD_STATE;
		this.rebuildRes = BOS_DEPLOY_CACHE + taskId + "_" + METADATA_REBUILD;
		this.deployResendState = BOS_DEPLOY_CACHE + taskId + "_" + DEPLOY_RESEND_STATE;
		this.instanceKey = BOS_DEPLOY_CACHE + taskId + "_" + DEPLOY_INSTANCE_ID;
		this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
		this.cache.put(this.progressKey, "0", CACHE_TIMEOUT);
	}
	
	public void setProgress(BigDecimal progress){
		if (progress.compareTo(FINISH) >= 0){
			progress = BigDecimal.valueOf(0.99);
		}
		// The fraction is scaled to a truncated percent: 0.456 becomes "45", and 1.2 is first
		// capped to 0.99 and becomes "99".
		this.cache.put(this.progressKey, String.valueOf(progress.multiply(new BigDecimal(100)).intValue()), CACHE_TIMEOUT);
	}
	
	/**
	 * Converts the stored percent back to a fraction and adds to it: a stored "35" becomes 0.35,
	 * adding 0.1 stores "45". The lock is on this instance only, so other DeployState objects for
	 * the same task can still interleave their reads and writes.
	 */
	public synchronized void addProgress(BigDecimal progress){
		BigDecimal curProgress = new BigDecimal(this.getPropgress());
		// The divide is skipped for zero, which is already 0 as a fraction; dividing by 100 always
		// terminates, so no rounding mode is needed.
		if (curProgress.compareTo(new BigDecimal(0)) > 0){
			curProgress = curProgress.divide(new BigDecimal(100));
		}
		progress = curProgress.add(progress);
		if (progress.compareTo(FINISH) >= 0){
			progress = BigDecimal.valueOf(0.99);
		} 
		this.cache.put(this.progressKey, String.valueOf(progress.multiply(new BigDecimal(100)).intValue()), CACHE_TIMEOUT);
	}
	
	public String getPropgress(){
		String progress = (String) this.cache.get(this.progressKey);
		// A blank or missing entry, for example after the timeout expires, reads as "0".
		if (StringUtils.isBlank(progress)){
			progress = "0";
		}
		return  progress;
	}
	
	public void finish(){
		this.cache.put(this.progressKey, String.valueOf(FINISH.multiply(new BigDecimal(100)).intValue()), CACHE_TIMEOUT);
	}
	
	public String getDeployRebuildStatus(){
		return (String)this.cache.get(this.rebuildStatus);
	}
	
	public void setDeployRebuildStatus(String val){
		this.cache.put(this.rebuildStatus, val, CACHE_TIMEOUT);
	}
	
	public String getDeployRebuildResult(){
		return (String)this.cache.get(this.rebuildRes);
	}
	
	public void setDeployRebuildResult(String val){
		this.cache.put(this.rebuildRes, val, CACHE_TIMEOUT);
	}

	/**
	 * This class only reads the resend state; nothing here writes that key.
	 */
	public String getDeployResendState(){
		return (String)this.cache.get(this.deployResendState);
	}

	public String getDeployInstanceId(){
		return (String)this.cache.get(this.instanceKey);
	}

	public void setDeployInstanceId(String val){
		this.cache.put(this.instanceKey, val, CACHE_TIMEOUT);
	}
}
