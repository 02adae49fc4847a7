/*
 * Checks how UrlChecker turns typed text into a URL. Text with a host becomes an http URL, and
 * other text becomes a search URL whose q parameter decodes back to the typed text. The search
 * engine comes from a stored preference, and the site address is the host whatever the scheme.
 */
package com.zalnorio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlCheckerTest {

    @Test
    public void typedTextBecomesAUrlOrASearch() {
        UrlChecker site = new UrlChecker("example.com/page");
        assertEquals("http://example.com/page", site.getValidOrSearchUrl());
        assertFalse(site.isSearch());
        UrlChecker words = new UrlChecker("two words");
        // The space is encoded as %20.
        assertEquals("http://www.google.com/search?q=two%20words", words.getValidOrSearchUrl());
        assertTrue(words.isSearch());
        for (String typed : new String[]{"salt & pepper", "c# tutorial"}) {
            // '&' and '#' have to be encoded, or they would split the query or start a fragment
            // and q would not read back whole.
            assertEquals(typed, Uri.parse(new UrlChecker(typed).getValidOrSearchUrl()).getQueryParameter("q"));
        }
    }

    @Test
    public void theSearchUsesTheEngineChosenInThePreferences() {
        Application app = RuntimeEnvironment.getApplication();
        // With the preference unset the default engine is used, and %s marks where the query goes.
        assertEquals("http://www.google.com/search?q=%s", new UrlChecker(app, "x").getSearchUrl());
        // Engine index 2 selects an https search form.
        app.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit().putInt("search_engine_name", 2).commit();
        assertEquals("https://duckduckgo.com/?q=two%20words", new UrlChecker(app, "two words").getValidOrSearchUrl());
    }

    @Test
    public void theWebSiteAddressIsTheHostWhateverTheScheme() {
        assertEquals("example.com", new UrlChecker("https://example.com/x").getWebSiteAdress());
        assertEquals("files.example.org", new UrlChecker("ftp://files.example.org/f").getWebSiteAdress());
        // Text without a scheme still yields its host.
        assertEquals("example.com", new UrlChecker("example.com").getWebSiteAdress());
    }
}
