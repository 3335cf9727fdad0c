/*
 * Wraps an object in a dynamic proxy for one interface so that calls made from other threads run
 * on the RuneLite client thread, and the caller waits for the result. Methods named in
 * SAFE_METHODS, and calls from a thread whose name contains "Client", go straight to the target.
 * Every other call is wrapped in a FutureTask, handed to ClientThread.invoke, and awaited with
 * task.get(). Both paths rethrow the target method's own exception rather than the reflection
 * wrappers.
 */
package com.talberix.Scripts.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import net.runelite.client.callback.ClientThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientThreadSafeProxy {
    private static final Logger log = LoggerFactory.getLogger(ClientThreadSafeProxy.class);
    /**
     * Matched by name only, so an interface method with one of these names skips the client thread
     * whatever its parameters.
     */
    private static final Set<String> SAFE_METHODS = new HashSet<>(Arrays.asList(
            "equals", "hashCode", "toString", "getClass", "wait", "notify", "notifyAll"
    ));

    @SuppressWarnings("unchecked")
    public static <T> T createProxy(T target, Class<T> interfaceClass, ClientThread clientThread) {
        return (T) Proxy.newProxyInstance(
                interfaceClass.getClassLoader(),
                new Class<?>[]{interfaceClass},
                new ClientThreadInvocationHandler<>(target, clientThread)
        );
    }

    private static class ClientThreadInvocationHandler<T> implements InvocationHandler {
        private final T target;
        private final ClientThread clientThread;

        public ClientThreadInvocationHandler(T target, ClientThread clientThread) {
            this.target = target;
            this.clientThread = clientThread;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();

            if (SAFE_METHODS.contains(methodName)) {
                return call(method, args);
            }

            // Already on the client thread: call directly
            if (Thread.currentThread().getName().contains("Client")) {
                return call(method, args);
            }

            // Running the reflective call inside the task means any exception it throws is
            // captured and surfaces from task.get() as an ExecutionException.
            FutureTask<Object> task = new FutureTask<>(() -> {
                try {
                    return method.invoke(target, args);
                } catch (Exception e) {
                    log.error("Error invoking method {} on client thread", methodName, e);
                    // Rethrowing after logging lets the failure reach the waiting caller through
                    // task.get().
                    throw e;
                }
            });

            // Hands the task to the client thread; the get() below blocks this caller until the
            // task has finished.
            clientThread.invoke(task);

            try {
                return task.get();
            } catch (ExecutionException e) {
                // Rethrows the exception raised by the target method rather than the
                // ExecutionException and reflection wrappers.
                Throwable cause = e.getCause();
                if (cause instanceof InvocationTargetException) {
                    cause = cause.getCause();
                }
                if (cause != null) {
                    throw cause;
                }
                // Reached only when the ExecutionException carries no cause.
                throw e;
            }
        }

        /**
         * Calls the target, throwing what the target method itself threw.
         */
        private Object call(Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Unwrapping here keeps this path consistent with the client-thread path, which
                // also rethrows the target's own exception.
                throw e.getCause();
            }
        }
    }
}
