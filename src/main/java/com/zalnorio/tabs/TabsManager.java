package com.zalnorio.tabs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds the open tabs and the current one; they are saved as JSON under "tabs" in dm_preferences.
 */
public class TabsManager {

    private static ArrayList<Tab> tabs = new ArrayList<Tab>();
    static Tab currentTab;

    public static ArrayList<Tab> getTabs() {
        return tabs;
    }

    public static void setCurrentTab(Tab tab) {
        currentTab = tab;
    }

    /**
     * Removes the tab and its preview file; when it was the current tab, the one before it (or
     * the new first one) becomes current.
     */
    public static void deleteTab(Context context, Tab tab) {
        int index = tabs.indexOf(tab);
        tabs.remove(tab);
        if (tab.previewImagePath != null) {
            new File(tab.previewImagePath).delete();
        }
        if (tab == currentTab) {
            currentTab = tabs.get(Math.max(index - 1, 0));
        }
    }

    public static void saveTabsToPreferences(Context context) {
        JSONArray saved = new JSONArray();
        try {
            for (Tab tab : tabs) {
                saved.put(new JSONObject().put("title", tab.title).put("url", tab.url)
                        .put("preview", tab.previewImagePath));
            }
        } catch (JSONException e) {
            Log.e("TabsManager", "tab not saved", e);
        }
        prefs(context).edit().putString("tabs", saved.toString()).apply();
    }

    /**
     * Reads the saved tabs; with none saved there is one new tab. The first one is current.
     */
    public static void loadTabsFromPreferences(Context context) {
        tabs = new ArrayList<Tab>();
        try {
            JSONArray saved = new JSONArray(prefs(context).getString("tabs", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject o = saved.getJSONObject(i);
                Tab tab = new Tab();
                tab.title = o.optString("title", null);
                tab.url = o.optString("url", null);
                tab.previewImagePath = o.optString("preview", null);
                tabs.add(tab);
            }
        } catch (JSONException e) {
            Log.e("TabsManager", "saved tabs unreadable", e);
        }
        if (tabs.isEmpty()) {
            tabs.add(new Tab());
        }
        currentTab = tabs.get(0);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
    }
}
