package com.zalnorio.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zalnorio.R;

import org.apache.commons.validator.UrlValidator;

public class UrlChecker {

    /**
     * Template for search queries; its %s is replaced by the encoded input in computeFinalUrl.
     */
    private String searchUrl = "http://www.google.com/search?q=%s";

    private String requestedUrl;

    private String finalUrl;

    boolean search;
    public static final boolean ENABLED = true;

    public UrlChecker(String requestedUrl) {
        this.requestedUrl = requestedUrl;
        this.search = false;
        computeFinalUrl();
    }

    public UrlChecker(Context context, String requestedUrl) {
        SharedPreferences prefs = context.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
        // Uses the index stored in the private "dm_preferences" file to pick an entry from the
        // search_engines_url array; with nothing stored, index 0 is used.
        searchUrl = (String) context.getResources().getTextArray(R.array.search_engines_url)[prefs.getInt("search_engine_name", 0)];
        this.requestedUrl = requestedUrl;
        this.search = false;
        computeFinalUrl();
    }

    public String getWebSiteAdress() {
        String address = finalUrl.substring(finalUrl.indexOf("://") + "://".length());
        if (address.indexOf("/") > 0) {
            address = address.substring(0, address.indexOf("/"));
        }
        return address;
    }

    public boolean isSearch() {
        return search;
    }

    private void computeFinalUrl() {
        finalUrl = requestedUrl;
        if (!requestedUrl.startsWith("http://")
                && !requestedUrl.startsWith("https://")
                && !requestedUrl.startsWith("ftp://")) {
            finalUrl = "http://" + requestedUrl;
        }
        UrlValidator urlValidator = new UrlValidator();
        if (!urlValidator.isValid(finalUrl)) {
            finalUrl = String.format(searchUrl, Uri.encode(requestedUrl));
            search = true;
        }
    }

    public String getValidOrSearchUrl() {
        return finalUrl;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }
}
