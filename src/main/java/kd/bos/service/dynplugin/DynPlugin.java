/*
 * Serializable carrier for one dynamic-plugin definition, used as the argument type of the
 * definition methods of DynamicPluginService. Apart from plain getters and setters, validator
 * checks the fields that an insert or an update needs. It returns a pass flag plus a localized
 * reason read from the bos-mservice-form resource project.
 */
package kd.bos.service.dynplugin;

import java.io.Serializable;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 动态插件定义：插件类名（或脚本路径）、接口类型、事件、客户端、代码类型、所属应用、说明，
 * 以及查询表单插件时带出的注册运行条件
 */
public class DynPlugin implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Resource project name used for every message validator returns.
	 */
	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

	/**
	 * Definition id; 0 counts as no id, and validator rejects an update while it is 0.
	 */
	private long fid;

	private String className;

	/**
	 * 接口类型，4 为操作插件
	 */
	private String interfacetype;

	/**
	 * 事件标识，ALL 为全部事件
	 */
	private String eventmethod;

	private String client;

	/**
	 * 0 为 Java，4 为 KingScript
	 */
	private String codeType;

	private String bizapp;

	private String plugindesc;

	private String runcondition;

	/**
	 * 保存前校验：类名必填；新增时接口类型与事件必填，修改时须有 id
	 *
	 * @param isSave true 为新增
	 * @return item1 是否通过，item2 不通过的原因
	 */
	public Tuple<Boolean, String> validator(boolean isSave) {
		// Checked before every other rule, so a blank class name is the reason reported even when
		// other fields are also missing.
		if (StringUtils.isBlank(className)) {
			return new Tuple<>(false, ResManager.loadKDString("插件类名不能为空。", "DynPlugin_0", BOS_MSERVICE_FORM));
		}
		// Example: isSave=false with fid=42 and an empty interfacetype passes, because type and
		// event are only enforced on insert; isSave=false with fid=0 fails with DynPlugin_3.
		if (isSave) {
			if (StringUtils.isBlank(interfacetype)) {
				return new Tuple<>(false, ResManager.loadKDString("接口类型不能为空。", "DynPlugin_1", BOS_MSERVICE_FORM));
			}
			if (StringUtils.isBlank(eventmethod)) {
				return new Tuple<>(false, ResManager.loadKDString("事件不能为空。", "DynPlugin_2", BOS_MSERVICE_FORM));
			}
		} else if (fid == 0) {
			return new Tuple<>(false, ResManager.loadKDString("动态插件定义 id 不能为空。", "DynPlugin_3", BOS_MSERVICE_FORM));
		}
		// item2 is null on success, so read it only when item1 is false.
		return new Tuple<>(true, null);
	}

	public long getFid() {
		return fid;
	}

	public void setFid(long fid) {
		this.fid = fid;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getInterfacetype() {
		return interfacetype;
	}

	public void setInterfacetype(String interfacetype) {
		this.interfacetype = interfacetype;
	}

	public String getEventmethod() {
		return eventmethod;
	}

	public void setEventmethod(String eventmethod) {
		this.eventmethod = eventmethod;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getCodeType() {
		return codeType;
	}

	public void setCodeType(String codeType) {
		this.codeType = codeType;
	}

	public String getBizapp() {
		return bizapp;
	}

	public void setBizapp(String bizapp) {
		this.bizapp = bizapp;
	}

	public String getPlugindesc() {
		return plugindesc;
	}

	public void setPlugindesc(String plugindesc) {
		this.plugindesc = plugindesc;
	}

	public String getRuncondition() {
		return runcondition;
	}

	public void setRuncondition(String runcondition) {
		this.runcondition = runcondition;
	}
}
