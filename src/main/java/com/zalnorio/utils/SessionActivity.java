package com.zalnorio.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * An activity behind the passcode: while the session is locked, resuming it starts the login
 * activity given to setLoginActivity. The session locks when the app starts and whenever none of
 * its activities is visible any more, but not while one is recreated for a configuration change.
 */
public class SessionActivity extends Activity {

    private static boolean locked;
    private static int startedActivities;
    private Activity loginActivity;

    public static void watch(Application application) {
        locked = true;
        startedActivities = 0;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0 && !activity.isChangingConfigurations()) {
                    locked = true;
                }
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static void unlock() {
        locked = false;
    }

    public void setLoginActivity(Activity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (locked && loginActivity != null) {
            startActivity(new Intent(this, loginActivity.getClass()));
        }
    }
}
