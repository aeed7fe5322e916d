package kd.bos.mq;

/** Stand-in of the platform MQ's acknowledgement handle given to a consumer with each message. */
public interface MessageAcker {
    void ack(String messageId);
}
