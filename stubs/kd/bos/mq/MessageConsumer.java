package kd.bos.mq;

/** Stand-in of the platform MQ's consumer: registered for a queue in mq-consumers.properties. */
public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
