/*
 * Flattens the top level of a JSON object into a string map with fastjson, keeping nested values
 * as JSON text.
 */
package com.quarilia.android.webview.demo.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON工具类
 */
public class UtilJSON {
    /**
     * json对象的第一层键值转成map(嵌套的对象、数组保留为json文本); 非json对象返回空map
     */
    public static Map<String, String> parseKeyAndValueToMap(String json) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject obj = JSON.parseObject(json);
            for (String key : obj.keySet()) {
                map.put(key, obj.getString(key));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return map;
    }
}
