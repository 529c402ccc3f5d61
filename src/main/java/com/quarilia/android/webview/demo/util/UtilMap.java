/*
 * Null-tolerant map checks: a null map counts as empty, and a key mapped to null counts as absent.
 */
package com.quarilia.android.webview.demo.util;

import java.util.Map;

/**
 * Map工具类
 */
public class UtilMap {
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * map中是否有该名称(且值不为null)
     */
    public static boolean mapContainName(Map<String, ?> map, String name) {
        return !isEmpty(map) && map.get(name) != null;
    }
}
