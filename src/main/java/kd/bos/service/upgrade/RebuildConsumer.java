/*
 * Consumes messages that request an upgrade package deployment. Each message body is turned into a
 * DeployPackageParam, and its type selects the before-upgrade or after-upgrade step of
 * DeployPackageServiceImpl. Progress goes to the deploy log under the message's task id and
 * version, and a failure is logged and recorded as a failed deployment. The message is
 * acknowledged whether processing succeeds or fails.
 */
package kd.bos.service.upgrade;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mservice.form.ExceptionHandler;
import kd.bos.service.upgrade.after.DeployPackageServiceImpl;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;

public class RebuildConsumer implements MessageConsumer {

    private final static String BOS_MSERVICE_FORM = "bos-mservice-form";

    /**
     * taskid and ver are kept as fields so the catch block can tag its error log and failed-deploy
     * record with the current message's ids.
     */
    private Log logger = LogFactory.getLog(RebuildConsumer.class);

    private long taskid;

    private String ver;

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // Nothing of an earlier message is carried into this one's logs.
        taskid = 0;
        ver = null;
        try {
            logger.info("接收到消息：message:" + message + " resend:" + resend);
            // Returning here still reaches the finally block, so an empty message is acknowledged
            // and dropped.
            if (message == null) {
                logger.warn("deployPacakage消息体为空，退出消费。body："+message);
                return;
            }

            // body是DeployPackageParam，或 sendRebuildMessage 发布的同名属性 Map
            DeployPackageParam dpParam = message instanceof Map
                    ? SerializationUtils.fromJsonString(SerializationUtils.toJsonString(message), DeployPackageParam.class)
                    : (DeployPackageParam) message;
            logger.info("DeployPackageParam:" + dpParam.toString());
            // If the message fails before this line, taskid is still 0 and ver is still null, and
            // the error record uses those values.
            taskid = dpParam.getTaskId();
            ver = dpParam.getVer();
            // A redelivered message is only logged as a warning, and the deployment runs again in
            // full.
            if (resend == true)// 消息是重新消费
            {
                DeployLog.warn(taskid, ver, DeployCategory.Package, String.format(ResManager.loadKDString("deployPackage消息被重新消费，应该是业务执行中微服务挂了。body:%s","RebuildConsumer_5" , BOS_MSERVICE_FORM ,new Object[0] ), message));
            }
            DeployLog.info(taskid, ver, DeployCategory.Package, ResManager.loadKDString("deployPackage开始消费。","RebuildConsumer_6" , BOS_MSERVICE_FORM ,new Object[0] ));
            DeployPackageServiceImpl deployPackageService =  new DeployPackageServiceImpl();
            // Any type other than Before, including values that were never expected, goes to the
            // after-upgrade step.
            if (dpParam.getType() == DeployPackageType.Before.getValue())//部署升级前
            {
                deployPackageService.deployPackageBefore(dpParam);
            } else // 部署升级后
            {
                deployPackageService.deployPackageAfter(dpParam);
            }
            DeployLog.info(taskid, ver, DeployCategory.Package, ResManager.loadKDString("deployPackage消费完成。","RebuildConsumer_7" , BOS_MSERVICE_FORM ,new Object[0] ));
        }
        catch (Exception e) {
            logger.error("消费升级消息出错，ERR:" + e.getMessage(), e);
            String result=ExceptionHandler.HandlerErr(e,ResManager.loadKDString("Deploy dm error,未知的异常中断，zip包部署升级失败。","RebuildConsumer_8" , BOS_MSERVICE_FORM ,new Object[0] )).toString();
            // A failure while recording the error is only logged, so it cannot stop the
            // acknowledgement in the finally block.
            try{
                DeployLog.error(taskid, ver, DeployCategory.Package, result, e);
                //部署流程更新
                DeployPackageInfo.saveErrorDeployInfo(taskid,ver,null);
            }catch (Exception exception){
                logger.error("Deploy dm error and save error DeployInfo error.",exception);
            }
        } finally{
            // Because the ack is unconditional, a failed deployment is not redelivered by the
            // queue and must be started again another way.
            acker.ack(messageId); //无论成败都确认消息

        }

    }

}
