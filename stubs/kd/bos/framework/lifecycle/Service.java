package kd.bos.framework.lifecycle;

/** Stand-in of the platform's lifecycle service, started by the server (the host's "start" command). */
public interface Service {
    String getName();

    void start();

    void stop();

    boolean isStarted();
}
