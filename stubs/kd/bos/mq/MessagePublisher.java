package kd.bos.mq;

/** Stand-in of the platform MQ's publisher of one queue. */
public interface MessagePublisher {
    void publish(Object message);

    void close();
}
