/*
 * Stand-in for the Bukkit API, not the real one: runs asynchronous plug-in tasks one by one on a thread of their own,
 * a tick being 50 ms, and sync calls on another thread that stands for the server's.
 */
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private volatile Thread asyncThread;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            task -> asyncThread = new Thread(task, "Async tasks"));
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor();
    private final Queue<Future<?>> tasks = new ConcurrentLinkedQueue<>();

    public void runTaskLaterAsynchronously(Plugin plugin, Runnable task, long ticks) {
        tasks.add(executor.schedule(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                plugin.getLogger().severe("A task of " + plugin.getName() + " failed: " + e);
                e.printStackTrace();
            }
        }, ticks * 50, TimeUnit.MILLISECONDS));
    }

    /** Runs the task on the server's thread and hands back its result. */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        Future<T> result = serverThread.submit(task);
        tasks.add(result);
        return result;
    }

    public boolean isAsyncTaskThread() {
        return Thread.currentThread() == asyncThread;
    }

    /** Waits until every task scheduled so far, and every task that they schedule, has run. */
    public void waitForTasks() throws InterruptedException, ExecutionException {
        for (Future<?> task; (task = tasks.poll()) != null; ) {
            task.get();
        }
    }

    public void shutdown() {
        executor.shutdown();
        serverThread.shutdown();
    }
}
