/*
 * Carries the metadata about to be deployed into beforeDeploy plugins and lets them cancel the
 * deployment with a message. Cancel starts false, and metadata stays null when the no-argument
 * constructor is used.
 */
package kd.bos.service.upgrade.deploy.extplugin;

import kd.bos.metadata.deploy.DeployMetadata;

public class DeployBeforeArgs {
	private boolean cancel = false;
	private String message;

	private DeployMetadata deployMetadata;

	public DeployBeforeArgs() {
	}

	public DeployBeforeArgs(DeployMetadata deployMetadata) {
		this.deployMetadata = deployMetadata;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public DeployMetadata getDeployMetadata() {
		return deployMetadata;
	}

	public void setDeployMetadata(DeployMetadata deployMetadata) {
		this.deployMetadata = deployMetadata;
	}
}
