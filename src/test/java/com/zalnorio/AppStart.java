/*
 * Prints the launched Home's visible view tree, one line per view indented two spaces per level,
 * and asserts nothing.
 */
package com.zalnorio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnorio.download.DownloadService;
import com.zalnorio.views.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on Robolectric, Android's host here: binds the real DownloadService as Android
 * would, launches Home and prints each visible view's id and text.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Registering the service's binder for this component makes Home's bindService receive it,
        // so Home talks to a real DownloadService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Runs the tasks posted on the main looper, such as the service connection callback,
        // before printing.
        shadowOf(Looper.getMainLooper()).idle();
        print(home.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Returning here skips the whole subtree of a non-visible view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without an id prints its class's simple name; otherwise it prints its resource
        // entry name, such as "clear".
        String id = view.getId() == View.NO_ID ? view.getClass().getSimpleName()
                : view.getResources().getResourceEntryName(view.getId());
        // Every TextView, buttons included, adds its text in quotes.
        System.out.println(indent + id + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
