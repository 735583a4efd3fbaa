package com.example.motonav;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public final class LatestMapWork implements AutoCloseable {
    /**
     * One low-priority daemon thread, so tasks run one at a time and never keep the JVM alive.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1, task -> {
        Thread thread = new Thread(task, "map-smoothing");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    private Future<?> active;
    /**
     * Cancels the previous task before submitting, so at most one task is running or queued.
     */
    public synchronized void submit(Runnable task) { cancel(); active = executor.submit(task); }
    /**
     * cancel(true) interrupts a running task, which stops only if it checks interruption. purge
     * drops cancelled tasks still waiting in the queue.
     */
    public synchronized void cancel() {
        if (active != null) active.cancel(true);
        active = null;
        executor.purge();
    }
    @Override public synchronized void close() { cancel(); executor.shutdownNow(); }
}
