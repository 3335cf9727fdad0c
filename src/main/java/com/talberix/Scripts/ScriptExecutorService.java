package com.talberix.Scripts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages an ExecutorService for script execution, tied to a specific ThreadGroup.
 * Provides methods to submit tasks, retrieve the executor, and handle its lifecycle,
 * including cancelling CompletableFutures managed by the service.
 */
@Singleton
public class ScriptExecutorService {
    private static final Logger log = LoggerFactory.getLogger(ScriptExecutorService.class);

    private ExecutorService executor;
    private ThreadGroup currentScriptThreadGroup;

    // Keep track of active futures for cancellation
    private final CopyOnWriteArrayList<CompletableFuture<?>> activeFutures = new CopyOnWriteArrayList<>();

    public void setThreadGroup(ThreadGroup threadGroup) {
        if (executor != null && !executor.isShutdown()) {
            log.warn("Setting thread group while executor is active. Shutting down existing executor.");
            // shutdownExecutor clears currentScriptThreadGroup, so the new group must be assigned
            // after it.
            shutdownExecutor(true); // Force shutdown
        }
        this.currentScriptThreadGroup = threadGroup;
        this.executor = null; // Force recreation on next getExecutor() call
        this.activeFutures.clear(); // Clear futures related to the old executor/group
    }

    public synchronized ExecutorService getExecutor() {
        // The thread group is read when the pool is created; a later group change only takes
        // effect through setThreadGroup, which drops this pool.
        if (executor == null || executor.isShutdown()) {
            if (currentScriptThreadGroup != null) {
                log.debug("Creating new cached thread pool for ThreadGroup: {}", currentScriptThreadGroup.getName());
                this.executor = Executors.newCachedThreadPool(getScriptThreadFactory());
            } else {
                log.warn("No script thread group set. Creating executor with default thread factory.");
                this.executor = Executors.newCachedThreadPool();
            }
        }
        return executor;
    }

    /**
     * Creates and registers a CompletableFuture using the managed executor.
     * @param supplier The asynchronous operation to perform.
     * @param <T> The result type of the asynchronous operation.
     * @return A new CompletableFuture managed by this service.
     */
    public <T> CompletableFuture<T> createFuture(Supplier<T> supplier) {
        // getExecutor builds a new pool when none exists or the old one is shut down, so
        // submitting after a shutdown starts a new pool.
        CompletableFuture<T> future = CompletableFuture.supplyAsync(supplier, getExecutor());
        return registerFuture(future);
    }

     /**
     * Creates and registers a CompletableFuture (Void result) using the managed executor.
     * @param runnable The asynchronous operation to perform.
     * @return A new CompletableFuture managed by this service.
     */
    public CompletableFuture<Void> createFuture(Runnable runnable) {
        CompletableFuture<Void> future = CompletableFuture.runAsync(runnable, getExecutor());
        return registerFuture(future);
    }


    /**
     * Registers an existing CompletableFuture with this service for potential cancellation.
     * The future is automatically removed upon completion.
     * @param future The CompletableFuture to register.
     * @param <T> The result type of the future.
     * @return The registered CompletableFuture.
     */
    public <T> CompletableFuture<T> registerFuture(CompletableFuture<T> future) {
        if (future != null && !future.isDone()) {
            // whenComplete also fires on cancellation or exceptional completion, so the list holds
            // only pending futures. A future that is already done is returned but never added.
            activeFutures.add(future);
            // Automatically remove the future from the list once it's done
            future.whenComplete((res, ex) -> activeFutures.remove(future));
        }
        return future;
    }


    /**
     * Cancels all registered CompletableFutures that are not yet done.
     * @return The number of futures that were cancelled.
     */
    public int cancelAllFutures() {
        int count = 0;
        // Create a snapshot for iteration to avoid ConcurrentModificationException
        List<CompletableFuture<?>> futuresToCancel = new ArrayList<>(activeFutures);
        for (CompletableFuture<?> future : futuresToCancel) {
            // On a CompletableFuture, cancel completes it with CancellationException without
            // interrupting the running task; that task only stops when the pool is shut down with
            // shutdownNow.
            if (!future.isDone()) {
                // Cancel the future (true = interrupt thread if running)
                future.cancel(true);
                 count++;
            }
             // Remove cancelled/done futures from the active list
             activeFutures.remove(future);
        }
        if (count > 0) {
             log.debug("Cancelled {} active CompletableFutures", count);
        }
         // Clear any remaining (shouldn't be many if removal logic works)
        activeFutures.clear();
        return count;
    }


    /**
     * Shuts down the executor service and cancels all managed futures.
     * @param forceNow If true, attempts to force shutdown immediately.
     */
    public void shutdownExecutor(boolean forceNow) {
        // Futures whose tasks shutdownNow drops would otherwise never complete. Cancelling them
        // first completes them with CancellationException, and cancelAllFutures also empties the
        // list.
        cancelAllFutures(); // Cancel futures before shutting down executor

        ExecutorService executorToShutdown = executor; // Local reference
        // The fields are cleared before any waiting, so a getExecutor call during the wait builds
        // a fresh pool instead of returning the closing one. With the group cleared, that pool
        // uses default threads until setThreadGroup is called again.
        this.executor = null; // Set class field to null immediately
        this.currentScriptThreadGroup = null; // Clear group reference as well
        // No need to clear activeFutures here, cancelAllFutures did it.

        if (executorToShutdown != null && !executorToShutdown.isShutdown()) {
            try {
                log.debug("Shutting down script executor service...");
                executorToShutdown.shutdown(); // Disable new tasks
                // Without forceNow, the caller blocks up to 2 s, then up to 500 ms more after
                // interrupting, so about 2.5 s at most. A cached pool hands tasks straight to
                // threads, so the dropped-task list is normally empty.
                if (forceNow) {
                    List<Runnable> droppedTasks = executorToShutdown.shutdownNow(); // Cancel running tasks
                     if (!droppedTasks.isEmpty()) {
                         log.warn("Executor shutdown forcefully, {} tasks did not start.", droppedTasks.size());
                     }
                } else {
                     // Wait a bit for tasks to finish gracefully
                     if (!executorToShutdown.awaitTermination(2, TimeUnit.SECONDS)) {
                         log.warn("Executor did not terminate gracefully within 2 seconds. Forcing shutdown.");
                         List<Runnable> droppedTasks = executorToShutdown.shutdownNow();
                          if (!droppedTasks.isEmpty()) {
                             log.warn("Executor shutdown forcefully after timeout, {} tasks did not start.", droppedTasks.size());
                         }
                          // Wait a bit more after forcing shutdown
                          if (!executorToShutdown.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                             log.error("Executor did not terminate even after forced shutdown.");
                         }
                     }
                }
                 log.debug("Script executor service shutdown sequence initiated.");
            } catch (InterruptedException ie) {
                 log.warn("Interrupted while waiting for executor termination. Forcing shutdown.");
                 executorToShutdown.shutdownNow(); // Force shutdown again if interrupted
                 Thread.currentThread().interrupt(); // Restore interrupted status
            } catch (Exception e) {
                log.error("Error during script executor service shutdown.", e);
                 if (!executorToShutdown.isShutdown()) {
                     executorToShutdown.shutdownNow();
                 }
            }
        } else {
            log.debug("Script executor service was already null or shutdown.");
        }
         // Clear the list again just in case something was missed
         activeFutures.clear();
    }

    // Helper method to create the thread factory using a lambda
    private ThreadFactory getScriptThreadFactory() {
        // Capture the group and count in effectively final local variables
        final ThreadGroup group = this.currentScriptThreadGroup;
        if (group == null) {
            log.warn("Attempting to create script thread factory with null thread group. Using default factory.");
            // Return a default factory if group is null to avoid NullPointerException in lambda
            return Executors.defaultThreadFactory();
        }
        final String groupName = group.getName();
        // The counter belongs to one factory, so each new pool names its threads from 0 again,
        // e.g. "G-Thread-0", "G-Thread-1".
        final AtomicLong count = new AtomicLong(0);

        // Use a lambda expression for the ThreadFactory
        return r -> {
            // Check if group is still valid before creating thread
            ThreadGroup currentGroup = this.currentScriptThreadGroup;
            // This reads the field when each thread is created, not the group captured above.
            // After a group change, a thread can land in the new group while still carrying the
            // old group's name.
            if (currentGroup == null || currentGroup.isDestroyed()) {
                 log.warn("Thread group '{}' is null or destroyed. Cannot create new thread in it.", groupName);
                 // Fallback to default thread creation if group is invalid
                 return new Thread(r, "OrphanedScriptThread-" + count.getAndIncrement());
            }
            // Create the thread within the specified group
            Thread t = new Thread(currentGroup, r, groupName + "-Thread-" + count.getAndIncrement());
             log.trace("Creating new script thread: {}", t.getName());
            return t;
        };
    }
}
