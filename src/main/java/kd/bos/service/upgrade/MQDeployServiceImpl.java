/*
 * Runs a dm package deployment on this instance: the three-argument overload wraps task id,
 * version and package URL in a DeployParam, and both overloads log it and pass it to a new
 * DeployServiceImpl.
 */
package kd.bos.service.upgrade;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.entity.DeployParam;

/**
 * 消息队列中的dm包部署：消费者收到部署参数后在本实例执行部署
 */
public class MQDeployServiceImpl {

    private static final Log log = LogFactory.getLog(MQDeployServiceImpl.class);

    public void deployDM(DeployParam param) {
        log.info("mq deploy dm: " + param);
        new DeployServiceImpl().deployDM(param);
    }

    public void deployDM(long taskId, String ver, String dmUrl) {
        deployDM(new DeployParam(taskId, ver, dmUrl));
    }
}
