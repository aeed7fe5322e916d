/*
 * Extension point called before metadata is deployed; the default beforeDeploy does nothing.
 */
package kd.bos.service.upgrade.deploy.extplugin;

/*
 * 部署元数据插件接口：可扩充很多扩展点
 */
public interface IDeployMetaSubPlugin {
	default void beforeDeploy(DeployBeforeArgs args) {
	}
}
