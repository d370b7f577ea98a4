/*
 * Wraps Gson so that JSON conversion does not pass syntax errors on to the caller. Each method
 * builds a new Gson, skips the work for null or empty input, and catches a JsonSyntaxException by
 * printing it and returning a fallback. Serializing null gives an empty string, object parsing
 * falls back to null, and list parsing falls back to an empty, growable ArrayList.
 */
package com.jalrodex.common.utils;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GsonHelper {

    /**
     * 将传入的参数转化后以Json的格式输出
     *
     * @param src 需要转化成Json格式的参数
     * @return 转化后的Json格式
     */
    public static String toJson(@Nullable Object src) {
        String json;
        if (src == null) {
            // Null input gives an empty string instead of running Gson, and both fromJson
            // overloads read an empty string back as null.
            json = "";
        } else {
            Gson gson = new Gson();
            json = gson.toJson(src);
        }
        return json;
    }

    /**
     * 带泛型的{@link GsonHelper}转化方法
     *
     * @param json     需要转化的json格式
     * @param classOfT 需要转化后的对象class对象
     * @param <T>      转化后的对象
     * @return 转化后的对象
     */
    public static <T> T fromJson(@Nullable String json, Class<T> classOfT) {
        T obj = null;
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            try {
                obj = gson.fromJson(json, classOfT);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }


    /**
     * Works like the Class overload but takes a Type, so generic targets such as a TypeToken's
     * type can be parsed; T is inferred at the call site and is not checked.
     */
    public static <T> T fromJson(String json, Type type) {
        T t = null;
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            try {
                t = gson.fromJson(json, type);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return t;
    }

    /**
     * 将Json数组格式转化为ArrayList类对象
     *
     * @param json  需要转化的Json数组格式
     * @param clazz 转化后的对象的class对象
     * @param <T>   转化后的对象
     * @return 转化后的ArrayList
     */
    public static <T> List<T> fromJsonToList(@Nullable String json, Class<T[]> clazz) {
        List<T> list;
        if (TextUtils.isEmpty(json)) {
            // Null or empty text returns a new empty list rather than null, so callers can add to
            // the result straight away.
            list = new ArrayList<T>();
        } else {
            Gson gson = new Gson();
            try {
                T[] arr = gson.fromJson(json, clazz);
                // 转化后的对象为空，转化后的List也返回空数组
                if (arr == null || arr.length <= 0) {
                    list = new ArrayList<T>();
                } else {
                    List<T> ts = Arrays.asList(arr);
                    // The array is copied into an ArrayList because Arrays.asList returns a
                    // fixed-size view, and a fixed-size list would reject any later add or remove
                    // by the caller.
                    list = new ArrayList<T>(ts);
                }
            } catch (JsonSyntaxException e) {
                list = new ArrayList<T>();
                e.printStackTrace();
            }
        }
        return list;
    }
}
