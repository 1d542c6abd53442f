package com.hp.eos.android.delegate;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;

/**
 * Hands a target to scripts through its {@link Delegate} interfaces only, and runs the methods
 * marked {@link UIThread} on the main thread.
 */
public class DelegateFactory {

    private static final String TAG = "DelegateFactory";

    /** A proxy that implements every Delegate interface of the target; the target itself if it has none. */
    public static Object create(final Object target) {
        // Insertion order is kept and an interface reached twice is listed once;
        // Proxy.newProxyInstance throws IllegalArgumentException on a repeated interface.
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        // getInterfaces only returns the interfaces a class declares itself, so every superclass
        // is walked too.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            collect(c, interfaces);
        }
        // With no Delegate interface, scripts get the object itself and all its public methods.
        if (interfaces.isEmpty()) {
            return target;
        }
        return Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]),
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Looks up the target's own public method, so the UIThread check in invoke
                        // starts from the implementation and not the interface method.
                        Method implementation = target.getClass().getMethod(method.getName(), method.getParameterTypes());
                        try {
                            return DelegateFactory.invoke(target, implementation, args);
                        } catch (InvocationTargetException e) {
                            // Unwrapped so the caller sees the target's own exception rather than
                            // the reflection wrapper.
                            throw e.getCause();
                        }
                    }
                });
    }

    /**
     * Recurses into superinterfaces, so a Delegate is found even through an interface that is not
     * one. Delegate itself is collected too; it has no methods.
     */
    private static void collect(Class<?> type, Set<Class<?>> out) {
        for (Class<?> i : type.getInterfaces()) {
            if (Delegate.class.isAssignableFrom(i)) {
                out.add(i);
            }
            collect(i, out);
        }
    }

    /** Whether a call of {@code method} from this thread has to wait for the main thread. */
    public static boolean waitsForUIThread(Class<?> type, Method method) {
        // Void calls never wait; invoke posts them and returns at once.
        return method.getReturnType() != void.class && isUIThread(type, method) && !onMainThread();
    }

    /**
     * Calls {@code method} on {@code target}, on the main thread when it is marked {@link UIThread}:
     * a method that returns nothing is posted there, one that returns a value is waited for.
     */
    public static Object invoke(final Object target, final Method method, final Object[] args)
            throws InvocationTargetException, IllegalAccessException {
        if (!isUIThread(target.getClass(), method) || onMainThread()) {
            return method.invoke(target, args);
        }
        // Posted and forgotten: the caller gets null at once, and a failure is only logged.
        if (method.getReturnType() == void.class) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        method.invoke(target, args);
                    } catch (Exception e) {
                        Log.e(TAG, method.getName() + " failed on the main thread", e);
                    }
                }
            });
            return null;
        }
        FutureTask<Object> task = new FutureTask<Object>(() -> method.invoke(target, args));
        new Handler(Looper.getMainLooper()).post(task);
        try {
            // Blocks this thread until the main thread has run the call, so it must not run while
            // the main thread waits on this thread.
            return task.get();
        } catch (java.util.concurrent.ExecutionException e) {
            // A failure inside the method already comes as InvocationTargetException and is passed
            // on as it is; anything else is wrapped.
            if (e.getCause() instanceof InvocationTargetException) {
                throw (InvocationTargetException) e.getCause();
            }
            throw new InvocationTargetException(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
            throw new InvocationTargetException(e);
        }
    }

    private static boolean onMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /** Marked on the method itself or on the method it implements in a superclass or an interface. */
    private static boolean isUIThread(Class<?> type, Method method) {
        if (method.isAnnotationPresent(UIThread.class)) {
            return true;
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (declares(c, method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * getDeclaredMethod only sees this class's own methods, so the callers climb superclasses and
     * this climbs interfaces.
     */
    private static boolean declares(Class<?> type, Method method) {
        try {
            if (type.getDeclaredMethod(method.getName(), method.getParameterTypes()).isAnnotationPresent(UIThread.class)) {
                return true;
            }
        } catch (NoSuchMethodException notHere) {
            // look further
        }
        for (Class<?> i : type.getInterfaces()) {
            if (declares(i, method)) {
                return true;
            }
        }
        return false;
    }
}
