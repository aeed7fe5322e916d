/*
 * Serializable carrier that groups a list of BuildFormDesignMeta items with the task id, dispatch
 * task id, version, rebuild type code and app group they belong to; it holds no logic beyond
 * construction and accessors.
 */
package kd.bos.service.upgrade.after;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.BuildFormDesignMeta;

/**
 * 分组Meta
 * 
 *
 */
public class BuildTaskGroup implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<BuildFormDesignMeta> metas = new ArrayList<>(10);
	private long taskId;
	private long dispatchTaskId;
	private String ver;
	private int rebuildType;
	private String appGroup;

	public BuildTaskGroup() {
	}

	/**
	 * Copies the given entries into the list created at the field, so later changes to the
	 * caller's list are not seen here; null leaves the list empty.
	 */
	public BuildTaskGroup(List<BuildFormDesignMeta> metas) {
		if (metas != null) {
			this.metas.addAll(metas);
		}
	}

	public List<BuildFormDesignMeta> getMetas() {
		return metas;
	}

	/**
	 * Keeps the reference as given, so the caller's list is shared and a null makes getMetas
	 * return null.
	 */
	public void setMetas(List<BuildFormDesignMeta> metas) {
		this.metas = metas;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public long getDispatchTaskId() {
		return dispatchTaskId;
	}

	public void setDispatchTaskId(long dispatchTaskId) {
		this.dispatchTaskId = dispatchTaskId;
	}

	public int getRebuildType() {
		return rebuildType;
	}

	public void setRebuildType(int rebuildType) {
		this.rebuildType = rebuildType;
	}

	public String getAppGroup() {
		return appGroup;
	}

	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}
}
