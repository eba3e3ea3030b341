/*
 * Null-tolerant checks for collections and strings, plus a close helper that swallows IOException
 * so cleanup in a finally block cannot throw it.
 */
package com.evsania.hcreditshort.platform.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

/**
 * Collection and stream helpers.
 */
public class ListUtils {

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> list) {
        return !isEmpty(list);
    }

    /** Null, empty or only whitespace. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * A null argument does nothing; only IOException is caught, so a RuntimeException from close()
     * still propagates.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
