/*
 * Builds dynamic proxies for service interfaces. Each call looks up the current GlobalSandbox,
 * reads the public field of the given name by reflection and forwards the call to that object.
 * Because this lookup runs on every call, the static handles follow a switch of sandbox.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.sandbox.GlobalSandbox;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The static handles of the global services ({@code DeviceService.deviceService} …): each call
 * goes to that service of the current global sandbox.
 */
public final class CurrentService {

    private CurrentService() {
    }

    public static <T> T of(final Class<T> type, final String field) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                GlobalSandbox sandbox = GlobalSandbox.sandbox();
                Object service = sandbox == null ? null : GlobalSandbox.class.getField(field).get(sandbox);
                if (service == null) {
                    throw new IllegalStateException("no " + type.getSimpleName() + " in the current sandbox");
                }
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    // Rethrows the service's own exception rather than the reflection wrapper, so
                    // callers see what the service threw.
                    throw e.getCause();
                }
            }
        }));
    }
}
