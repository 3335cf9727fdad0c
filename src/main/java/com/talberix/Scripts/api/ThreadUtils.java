package com.talberix.Scripts.api;

import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Utility class for thread operations in the scripting system.
 * Handles marshaling operations to the client thread.
 */
@Singleton
public class ThreadUtils {

    @Inject
    private Client client;

    @Inject
    private ClientThread clientThread;

    /**
     * Hands a JavaScript function to the client thread and waits for it to run.
     * Returns its result, or null if it failed.
     *
     * @param function The JavaScript function to execute
     * @param scope The scope for function execution
     * @param logger The logger for reporting errors
     * @return The result of the function execution, or null if it failed
     */
    public Object runOnClientThread(Function function, Scriptable scope, ScriptLogger logger) {
        // A one-element array lets the lambda store the result; it is read once the task has run.
        final Object[] result = new Object[1];

        // Execute the function on the client thread
        CompletableFuture.runAsync(() -> {
            try {
                // enter binds a Rhino context to the thread that runs the task. exit in finally
                // keeps enter and exit paired even when the call throws.
                Context cx = Context.enter();
                try {
                    result[0] = function.call(cx, scope, scope, new Object[0]);
                } finally {
                    Context.exit();
                }
            } catch (Exception e) {
                // Errors are logged under the fixed name "script", not the real script name, and
                // the result stays null.
                logger.logError("script", "Error in client thread function: " + e.getMessage());
            }
        }, clientThread::invoke).join();

        return result[0];
    }

    /**
     * Checks if the current thread is the client thread.
     *
     * @return true if the current thread is the client thread
     */
    public boolean isClientThread() {
        return client.isClientThread();
    }

    /**
     * Runs a task on the client thread. If already on the client thread,
     * the task will be executed immediately.
     *
     * @param task The task to run
     */
    public void runOnClientThread(Runnable task) {
        // Runs inline on the client thread. Otherwise it returns before the task has run.
        if (client.isClientThread()) {
            task.run();
        } else {
            clientThread.invoke(task);
        }
    }

    /**
     * Helper method to create a Java Runnable from a JavaScript function.
     *
     * @param function The JavaScript function
     * @param scope The scope for function execution
     * @param logger The logger for reporting errors
     * @return A Runnable that will execute the JavaScript function
     */
    public Runnable wrapJavaScriptFunction(Function function, Scriptable scope, ScriptLogger logger) {
        // The wrapper discards fn's result and catches its exceptions, so they never reach the
        // thread that runs it.
        return () -> {
            try {
                Context cx = Context.enter();
                try {
                    function.call(cx, scope, scope, new Object[0]);
                } finally {
                    Context.exit();
                }
            } catch (Exception e) {
                logger.logError("script", "Error in client thread function: " + e.getMessage());
            }
        };
    }

    /**
     * Safely executes a JavaScript function on the client thread with error handling.
     *
     * @param function The JavaScript function
     * @param scope The scope for function execution
     * @param logger The logger for reporting errors
     * @return The result of the function execution or null
     */
    public Object safeExecuteOnClientThread(Function function, Scriptable scope, ScriptLogger logger) {
        // Only catches failures in handing off the task. Errors inside fn are already logged by
        // runOnClientThread.
        try {
            return runOnClientThread(function, scope, logger);
        } catch (Exception e) {
            logger.logError("script", "Error in safeExecuteOnClientThread: " + e.getMessage());
            return null;
        }
    }

    /**
     * Legacy method to support scripts that use the old Runnable approach.
     *
     * @param function The JavaScript function
     * @param scope The scope for function execution
     * @param logger The logger for reporting errors
     */
    public void legacyExecuteWithRunnable(Function function, Scriptable scope, ScriptLogger logger) {
        // Errors while building or handing off the task are logged under "script" and not
        // rethrown.
        try {
            Context.enter();
            try {
                // Create a Java Runnable from the JavaScript function
                Object runnable = Context.javaToJS(
                        wrapJavaScriptFunction(function, scope, logger), scope);

                clientThread.invoke((Runnable) Context.jsToJava(runnable, Runnable.class));
            } finally {
                Context.exit();
            }
        } catch (Exception e) {
            logger.logError("script", "Error creating Runnable: " + e.getMessage());
        }
    }
}
