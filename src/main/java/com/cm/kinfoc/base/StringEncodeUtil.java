/*
 * Rebuilds an '&'-separated list of key=value pairs, URL-encoding only each value and rejoining
 * the kept pairs with '&'; empty or null input gives null.
 */
package com.cm.kinfoc.base;

import android.text.TextUtils;

import java.net.URLEncoder;

/**
 * 字符串编码工具类
 */
public class StringEncodeUtil {

    public static String URLEncodeParam(String param) {
        if (TextUtils.isEmpty(param)) {
            return null;
        }
        boolean isFirst = true;
        String[] items = param.split("&");
        String result = "";
        for (String item : items) {
            // Items without '=' are dropped, and for "a=b=c" only "b" is kept as the value. For
            // example, "x=a b&y" becomes "x=a+b".
            String[] key_value = item.split("=");
            if (key_value.length >= 2) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    result = result + "&";
                }
                result = result + key_value[0] + "=" + URLEncoder.encode(key_value[1]);
            }
        }
        return result;
    }

}
