package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in of the platform's MQ, in process: a published message is delivered at once, in the
 * publisher's thread under a copy of its request context, to the consumer that the resource
 * /mq-consumers.properties registers for the queue (queue name = consumer class; one consumer
 * instance per queue). A message that no consumer acks, or that no consumer is registered for, is
 * logged. A consumer's failure stays with the consumer, as on a real broker.
 */
public class MQFactory {
    private static final Log log = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();

    private final Properties registrations = new Properties();
    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();

    private MQFactory() {
        try (InputStream in = MQFactory.class.getResourceAsStream("/mq-consumers.properties")) {
            if (in != null) {
                registrations.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publish(Object message) {
                if (closed) {
                    throw new IllegalStateException("publisher of " + region + '/' + queue + " is closed");
                }
                deliver(region, queue, message);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    private void deliver(String region, String queue, Object message) {
        String messageId = UUID.randomUUID().toString();
        String consumerClass = registrations.getProperty(queue);
        if (consumerClass == null) {
            log.warn("MQ " + region + '/' + queue + ": no consumer registered, message " + messageId + " dropped: " + message);
            return;
        }
        MessageConsumer consumer = consumers.computeIfAbsent(queue, q -> TypesContainer.createInstance(consumerClass.trim()));
        log.info("MQ " + region + '/' + queue + ": message " + messageId + " to " + consumerClass + ": " + message);
        Set<String> acked = ConcurrentHashMap.newKeySet();
        RequestContext publisherCtx = RequestContext.get();
        RequestContext.copyAndSet(publisherCtx);
        try {
            consumer.onMessage(message, messageId, false, acked::add);
        } catch (RuntimeException e) {
            log.error("MQ " + region + '/' + queue + ": consumer failed on message " + messageId, e);
        } finally {
            RequestContext.set(publisherCtx);
        }
        if (!acked.contains(messageId)) {
            log.warn("MQ " + region + '/' + queue + ": message " + messageId + " not acked by " + consumerClass);
        }
    }
}
