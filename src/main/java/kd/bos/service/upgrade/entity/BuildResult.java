/*
 * Serializable record of one build's outcome for a form: form id and number, a success flag, a
 * return code, a message, and two durations named cost and wait cost. The three-argument
 * constructor sets only the form id, number and wait cost. It leaves success false, ret 0, message
 * null and cost 0 until the setters run. The seven-argument constructor fills every field at once.
 */
package kd.bos.service.upgrade.entity;

import java.io.Serializable;

public class BuildResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private String formId;
	private String number;
	private boolean success;
	private int ret;
	private String message;
	private long cost;
	/**
	 * Kept apart from cost; both filling constructors take it up front, while cost is given only
	 * by the full constructor or setCost.
	 */
	private long waitCost;

	public BuildResult() {

	}

	public BuildResult(String formId, String number, long waitCost) {
		this.formId = formId;
		this.number = number;
		this.waitCost = waitCost;
	}

	public BuildResult(String formId, String number, long waitCost, boolean success, int ret, String message, long cost) {
		this.formId = formId;
		this.number = number;
		this.waitCost = waitCost;
		this.success = success;
		this.ret = ret;
		this.message = message;
		this.cost = cost;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getCost() {
		return cost;
	}

	public void setCost(long cost) {
		this.cost = cost;
	}

	public long getWaitCost() {
		return waitCost;
	}

	public void setWaitCost(long waitCost) {
		this.waitCost = waitCost;
	}

	public int getRet() {
		return ret;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}
}
