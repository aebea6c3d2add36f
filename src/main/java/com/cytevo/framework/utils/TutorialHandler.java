package com.cytevo.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cytevo.framework.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Shows each tutorial once: the first call for an id shows its dialog, and preferences remember
 * it per setting class and id.
 */
public class TutorialHandler {

    private static final String PREFS = "FrameworkTutorial";

    private static TutorialHandler instance;

    public static TutorialHandler getInstance() {
        if (instance == null) {
            instance = new TutorialHandler();
        }
        return instance;
    }

    /**
     * Does nothing when the setting has no message for tutorialId (0) or the tutorial was
     * already shown.
     */
    public void showTutorial(Activity activity, int tutorialId, TutorialSetting setting) {
        if (activity == null || setting.getTutorialMsg(tutorialId) == 0) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = setting.getClass().getName() + "_" + tutorialId;
        if (prefs.getBoolean(key, false)) {
            return;
        }
        prefs.edit().putBoolean(key, true).apply();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(setting.getTutorialTitle(tutorialId));
        builder.setMessage(setting.getTutorialMsg(tutorialId));
        if (setting.getTutorialDrawable(tutorialId) != 0) {
            builder.setIcon(setting.getTutorialDrawable(tutorialId));
        }
        builder.setPositiveButton(R.string.framework_ok_btn, null);
        builder.show();
    }
}
