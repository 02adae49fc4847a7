package com.zalnorio.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Values of the Google Tag Manager container. With no tag manager server here, the container is
 * the JSON object that loadContainer reads: the app's default one at start.
 */
public class GTMUtils {

    private static JSONObject container = new JSONObject();

    public static void loadContainer(InputStream in) {
        try {
            container = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean getBooleanValueFromKey(String key) {
        return container.optBoolean(key);
    }

    public static String getStringValueFromKey(String key) {
        return container.optString(key);
    }

    public static int getIntValueFromKey(String key) {
        return container.optInt(key);
    }

    public static boolean existValueForKey(String key) {
        return container.has(key);
    }
}
