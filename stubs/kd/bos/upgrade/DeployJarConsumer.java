package kd.bos.upgrade;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * Stand-in of the platform's consumer of queue deploy_jar: the message names a tenant and an
 * account in the keys of the jar deploy request ("tenant", "accountid"); this node reloads that
 * account's extension jars.
 */
public class DeployJarConsumer implements MessageConsumer {
    private static final Log log = LogFactory.getLog(DeployJarConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        try {
            Map<?, ?> info = (Map<?, ?>) message;
            String tenantId = (String) info.get("tenant");
            String accountId = (String) info.get("accountid");
            if (tenantId == null || accountId == null) {
                log.error("deploy_jar message " + messageId + " names no tenant and accountid: " + message);
                return;
            }
            RequestContext ctx = RequestContext.get();
            ctx.setTenantId(tenantId);
            ctx.setAccountId(accountId);
            ExtJarApi.reset(accountId);
        } finally {
            acker.ack(messageId);
        }
    }
}
