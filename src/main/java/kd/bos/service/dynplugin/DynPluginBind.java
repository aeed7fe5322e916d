/*
 * Serializable carrier for one plugin binding, used as the argument type of the binding methods of
 * DynamicPluginService. It links a definition through dynpluginId to a form and may carry an
 * operation key, a run condition and an enable flag. validator applies the insert and update rules
 * and returns a pass flag and a localized reason.
 */
package kd.bos.service.dynplugin;

import java.io.Serializable;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 动态插件注册：把插件定义绑定到表单（objecttype 为表单 id），操作插件另带操作标识，可带运行条件
 */
public class DynPluginBind implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

	private long fid;

	/**
	 * Id of the DynPlugin definition being bound; 0 counts as no id and fails validation.
	 */
	private long dynpluginId;

	private String objecttype;

	private String operationkey;

	private String runcondition;

	/**
	 * 1 启用，2 禁用
	 */
	private String enable;

	/**
	 * 保存前校验：须有插件定义 id；新增时表单必填，修改时须有 id；启用状态只能为 1 或 2
	 *
	 * @param isSave true 为新增
	 * @return item1 是否通过，item2 不通过的原因
	 */
	public Tuple<Boolean, String> validator(boolean isSave) {
		// Checked before the insert/update split, so both paths need a definition to bind to.
		if (dynpluginId == 0) {
			return new Tuple<>(false, ResManager.loadKDString("动态插件定义 id 不能为空。", "DynPluginBind_0", BOS_MSERVICE_FORM));
		}
		// Example: isSave=true with objecttype set and fid=0 passes this block; isSave=false with
		// fid=0 fails with DynPluginBind_2 whatever objecttype holds.
		if (isSave) {
			if (StringUtils.isBlank(objecttype)) {
				return new Tuple<>(false, ResManager.loadKDString("注册的表单不能为空。", "DynPluginBind_1", BOS_MSERVICE_FORM));
			}
		} else if (fid == 0) {
			return new Tuple<>(false, ResManager.loadKDString("动态插件注册 id 不能为空。", "DynPluginBind_2", BOS_MSERVICE_FORM));
		}
		// An unset or empty enable skips this rule; any other value must equal "1" or "2" exactly,
		// so "0" or " 1" fails with DynPluginBind_3. It runs after the id checks, so an id error
		// is the one reported.
		if (StringUtils.isNotEmpty(enable) && !"1".equals(enable) && !"2".equals(enable)) {
			return new Tuple<>(false, ResManager.loadKDString("启用状态只能为 1（启用）或 2（禁用）。", "DynPluginBind_3", BOS_MSERVICE_FORM));
		}
		return new Tuple<>(true, null);
	}

	public long getFid() {
		return fid;
	}

	public void setFid(long fid) {
		this.fid = fid;
	}

	public long getDynpluginId() {
		return dynpluginId;
	}

	public void setDynpluginId(long dynpluginId) {
		this.dynpluginId = dynpluginId;
	}

	public String getObjecttype() {
		return objecttype;
	}

	public void setObjecttype(String objecttype) {
		this.objecttype = objecttype;
	}

	public String getOperationkey() {
		return operationkey;
	}

	public void setOperationkey(String operationkey) {
		this.operationkey = operationkey;
	}

	public String getRuncondition() {
		return runcondition;
	}

	public void setRuncondition(String runcondition) {
		this.runcondition = runcondition;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}
}
