/*
 * Shows text in a short toast through whatever context the caller passes.
 */
package com.zalnorio.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void display(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
