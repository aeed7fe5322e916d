/*
 * Consumes dm package deployment messages and passes each to MQDeployServiceImpl.deployDM. A body
 * is either a DeployParam or a map holding id, ver and dmUrl. The task id, version and url are
 * kept in fields, so the catch block can log against the same task and save an error record for
 * it. The message is acknowledged in finally, whether the body was null, the deployment succeeded
 * or it failed.
 */
package kd.bos.service.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mservice.form.ExceptionHandler;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;

/**
 * dm包发布队列消息的消费者。
 */
public class DeployConsumer implements MessageConsumer {
    private Log logger = LogFactory.getLog(DeployConsumer.class);
    /**
     * Set from the current message and read in the catch block. They are still 0 or null when the
     * failure happens before the body is parsed.
     */
    private long taskid;
    private String ver;
    private String dmUrl;
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        MQDeployServiceImpl mqDeployService = new MQDeployServiceImpl();
        // Nothing of an earlier message is carried into this one's logs.
        taskid = 0;
        ver = null;
        dmUrl = null;
        try {
            logger.info("接收到消息：message:" + body + " resend:" + resend);
            // Returning here still runs the finally block, so an empty message is acknowledged and
            // dropped.
            if (body == null) {
                logger.warn("dm包升级消息体为空，退出消费。body：" + body);
                return;
            }

            if (body instanceof DeployParam) {
                DeployParam param = (DeployParam) body;
                logger.info("deployParam:" + param.toString());
                taskid = param.getTaskId();
                ver = param.getFullVer();
                dmUrl = param.getDmUrl();
                // resend only adds a warning. The package is still deployed again.
                if (resend) {
                    DeployLog.warn(taskid, ver, DeployCategory.Package, String
                            .format(ResManager.loadKDString("dm:%s 被重新消费，应该是dm包执行中微服务挂了。", "DeployConsumer_0",
                                    BOS_MSERVICE_FORM, new Object[0]), dmUrl));
                }
                DeployLog.info(taskid, ver, DeployCategory.Package,
                        String.format(ResManager.loadKDString("dm:%s开始消费。", "DeployConsumer_2", BOS_MSERVICE_FORM, new Object[0]), dmUrl));
                mqDeployService.deployDM(param);
                DeployLog.info(taskid, ver, DeployCategory.Package,
                        String.format(ResManager.loadKDString("dm:%s消费完成。", "DeployConsumer_3", BOS_MSERVICE_FORM, new Object[0]), dmUrl));
            } else {
                logger.warn("message不是DeployParam类型");
                // Any body that is not a DeployParam is cast to HashMap. A body of another type
                // throws ClassCastException, and the catch below records it as a failed
                // deployment.
                Map<String,Object> message  =  (HashMap<String,Object>) body;
                // The value is unboxed to long, so a missing id throws NullPointerException and
                // reaches the catch block with taskid still 0.
                taskid = (long) message.get("id");
                ver = (String) message.get("ver");
                dmUrl = (String) message.get("dmUrl");
                if (resend) {
                    DeployLog.warn(taskid, ver, DeployCategory.Package, String
                            .format(ResManager.loadKDString("dm:%s 被重新消费，应该是dm包执行中微服务挂了。", "DeployConsumer_0",
                                    BOS_MSERVICE_FORM, new Object[0]), dmUrl));
                }

                // On this path, no start or finish entries are written to DeployLog.
                mqDeployService.deployDM(taskid, ver, dmUrl);
            }
        } catch (Exception e) {
            logger.error("消费升级消息出错，ERR:" + e.getMessage(), e);
            String result = ExceptionHandler.HandlerErr(e,
                    ResManager.loadKDString("Deploy dm error,未知的异常中断，zip包部署升级失败。",
                            "DeployConsumer_1", BOS_MSERVICE_FORM, new Object[0]))
                    .toString();
            // save deployinfo to db
            try {
                // The nested try logs a failure in recording the error and does not let it
                // propagate out of onMessage.
                DeployLog.error(taskid, ver, DeployCategory.Package, result, e);
                // Passing null makes saveErrorDeployInfo build a placeholder record for taskid.
                DeployPackageInfo.saveErrorDeployInfo(taskid, ver, null);
            } catch (Exception e1) {
                logger.error("Deploy dm error and save error DeployInfo error.", e1);
            }
        } finally {
            // The ack also covers failed deployments, so the error record saved above is the trace
            // left of them.
            acker.ack(messageId);
        }
    }

}
