/*
 * Shows the change log in a dialog only when its joined text differs from the text last shown,
 * which the FrameworkLog preferences keep.
 */
package com.cytevo.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cytevo.framework.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

/**
 * The "what's new" dialog: it lists the change log once for each change of the log, which
 * preferences keep.
 */
public class LogHandler {

    private static LogHandler instance;

    public static LogHandler getInstance() {
        if (instance == null) {
            instance = new LogHandler();
        }
        return instance;
    }

    public void showLog(Activity activity, ArrayList<String> log) {
        // The joined text is both the message and the key compared, so any edited, reordered or
        // added entry counts as a new log.
        String text = TextUtils.join("\n", log);
        SharedPreferences prefs = activity.getSharedPreferences("FrameworkLog", Context.MODE_PRIVATE);
        // On a first run getString returns null, which text never equals, so the dialog shows.
        if (text.equals(prefs.getString("shownLog", null))) {
            return;
        }
        prefs.edit().putString("shownLog", text).apply();
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.framework_change_log)
                .setMessage(text)
                .setPositiveButton(R.string.framework_ok_btn, null)
                .show();
    }
}
