package com.hp.eos.android.service;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * The services that scripts reach by name. A service is created on its first lookup, with the
 * constructor whose parameters take the registered arguments; a later registration of a name
 * replaces the earlier one.
 */
public class ESRegistry {

    private static final String TAG = "ESRegistry";

    /**
     * Created eagerly, once per class loader.
     */
    private static final ESRegistry instance = new ESRegistry();

    private final Map<String, Registration> registrations = new HashMap<String, Registration>();
    /**
     * The cache of services already made; registrations outlive it across destroyServices.
     */
    private final Map<String, Object> instances = new HashMap<String, Object>();

    private static final class Registration {
        final Class<?> type;
        final Object[] args;

        Registration(Class<?> type, Object[] args) {
            this.type = type;
            // Null args mean the no-argument constructor.
            this.args = args == null ? new Object[0] : args;
        }
    }

    /** The process' registry; the global sandbox hands out the same one. */
    public static ESRegistry getInstance() {
        return instance;
    }

    public synchronized void registerService(String name, Class<?> type, Object... args) {
        registrations.put(name, new Registration(type, args));
        // Dropping the cached instance makes the next lookup build from the new registration.
        instances.remove(name);
    }

    /** The service registered under {@code name}, or null when there is none or it can't be made. */
    public synchronized Object getService(String name) {
        Object service = instances.get(name);
        if (service != null) {
            return service;
        }
        Registration registration = registrations.get(name);
        if (registration == null) {
            Log.w(TAG, "no service named " + name);
            return null;
        }
        try {
            service = create(registration);
        } catch (Exception e) {
            // Any failure, including the constructor's own exception, gives null; nothing is
            // cached, so the next lookup tries again.
            Log.e(TAG, "unable to create the service " + name, e);
            return null;
        }
        // Non-IService objects are always cached; an IService only when singleton() is true, else
        // each lookup makes a new one.
        if (!(service instanceof IService) || ((IService) service).singleton()) {
            instances.put(name, service);
        }
        return service;
    }

    /** Drops the instances made so far; the registrations stay. */
    public synchronized void destroyServices() {
        instances.clear();
    }

    private static Object create(Registration registration) throws Exception {
        // The first public constructor that fits wins; getConstructors has no set order, so with
        // two that fit, either may be chosen.
        for (Constructor<?> constructor : registration.type.getConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            if (params.length == registration.args.length && accepts(params, registration.args)) {
                return constructor.newInstance(registration.args);
            }
        }
        throw new NoSuchMethodException(registration.type.getName() + " has no constructor for its registered arguments");
    }

    private static boolean accepts(Class<?>[] params, Object[] args) {
        for (int i = 0; i < params.length; i++) {
            // A null argument fits any reference parameter but no primitive one; an Integer 5 fits
            // an int parameter through box.
            if (args[i] == null ? params[i].isPrimitive() : !box(params[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (type == int.class) {
            return Integer.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == double.class) {
            return Double.class;
        }
        return type;
    }
}
