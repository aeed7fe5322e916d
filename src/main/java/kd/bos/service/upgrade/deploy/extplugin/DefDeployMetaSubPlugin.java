/*
 * Plugin implementation whose beforeDeploy does nothing and leaves the arguments unchanged.
 */
package kd.bos.service.upgrade.deploy.extplugin;

public class DefDeployMetaSubPlugin implements IDeployMetaSubPlugin {
	@Override
	public void beforeDeploy(DeployBeforeArgs args) {

	}
}
