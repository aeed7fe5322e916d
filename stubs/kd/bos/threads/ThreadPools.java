package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in of the platform's thread pools: JDK executors in process, named threads that end after
 * a minute idle. The threads are daemons, so a host run ends once its commands are done.
 */
public class ThreadPools {

    private static ThreadFactory factory(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + '-' + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /** A pool of a fixed size with an unbounded queue. */
    public static ExecutorService newExecutorService(String name, int size) {
        int n = Math.max(1, size);
        ThreadPoolExecutor es = new ThreadPoolExecutor(n, n, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), factory(name));
        es.allowCoreThreadTimeOut(true);
        return es;
    }

    /** A pool that keeps up to core threads, grows to max, and runs a task in the caller's thread when all are busy. */
    public static ExecutorService newCachedExecutorService(String name, int core, int max) {
        ThreadPoolExecutor es = new ThreadPoolExecutor(Math.max(0, core), Math.max(1, max), 60, TimeUnit.SECONDS,
                new SynchronousQueue<>(), factory(name), new ThreadPoolExecutor.CallerRunsPolicy());
        es.allowCoreThreadTimeOut(true);
        return es;
    }
}
