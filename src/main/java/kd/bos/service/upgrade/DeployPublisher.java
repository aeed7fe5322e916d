/*
 * Publishes deployment messages to queues in the mcDeploy region. Each method opens a simple
 * publisher for one queue and publishes a single body. It wraps a publishing failure in a
 * KDException with code methodInvocation and the cause's message. The publisher is closed in
 * finally either way. DeployParam bodies go to the deploy queue, while rebuild maps and
 * DeployPackageParam bodies both go to the rebuild queue.
 */
package kd.bos.service.upgrade;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.service.upgrade.entity.DeployParam;

/**
 * dm包升级消息发布者
 *
 */
public class DeployPublisher {
	public final static String REGION = "mcDeploy";
	// 部署在线包时zip包的发布队列
	public final static String DEPLOY_QUEUE = "kd.bos.service.upgrade.mc_deploy_queue";
    // 部署在线包时重建的发布队列
    public final static String REBUILD_QUEUE = "kd.bos.service.upgrade.mc_rebuild_queue";

    /**
     * 发送dm包升级消息
     * 
     * @param message 升级实体对象
     */
    public static void sendMessage(DeployParam message) {
        // A new publisher is created for each call and closed after one message. Nothing is kept
        // between calls.
        MessagePublisher pub =
                MQFactory.get().createSimplePublisher(REGION, DEPLOY_QUEUE);
        try {
            pub.publish(message);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.methodInvocation,
                    new Object[] {String.format(ResManager.loadKDString("MQ发送升级消息失败！ERR:%s", "DeployPublisher_0",
                            "bos-mservice-form", new Object[0]), e.getMessage())});
        } finally {
            // close runs even after a failed publish. If close itself throws, that exception
            // replaces the KDException.
            pub.close();
        }
    }
    
    /**
     * 发送重建消息
     * 
     * @param message 重建消息内容
     */
    public static void sendRebuildMessage(Map<String,Object> message) {
        MessagePublisher pub =
                MQFactory.get().createSimplePublisher(REGION, REBUILD_QUEUE);
        try {
            pub.publish(message);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.methodInvocation,
                    new Object[] {String.format(ResManager.loadKDString("MQ发送重建消息失败！ERR:%s", "DeployPublisher_1",
                            "bos-mservice-form", new Object[0]), e.getMessage())});
        } finally {
            pub.close();
        }
    }
    
    /**
     * 发送升级包发布消息
     * 
     * @param dpParam 升级包发布参数
     */
    public static void sendDeployPackageMessage(DeployPackageParam dpParam) {
        // Uses REBUILD_QUEUE rather than DEPLOY_QUEUE, so that queue's consumer receives
        // DeployPackageParam bodies alongside the maps sent by sendRebuildMessage.
        MessagePublisher pub = MQFactory.get().createSimplePublisher(REGION, REBUILD_QUEUE);
        try {
            pub.publish(dpParam);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.methodInvocation, new Object[] {String
                    .format(ResManager.loadKDString("MQ发送消息失败！ERR:%s", "DeployPublisher_2", "bos-mservice-form", new Object[0]),
                            e.getMessage())});
        } finally {
            pub.close();
        }
    }
    
}
