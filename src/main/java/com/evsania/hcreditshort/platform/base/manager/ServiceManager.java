package com.evsania.hcreditshort.platform.base.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one implementation per service interface. The Application registers them at start-up and
 * the screens fetch them by interface.
 */
public final class ServiceManager {

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    private ServiceManager() {
    }

    public static <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    /** Returns the registered implementation, or null when none is registered. */
    public static <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
