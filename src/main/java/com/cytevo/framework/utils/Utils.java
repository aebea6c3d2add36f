package com.cytevo.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cytevo.framework.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Small helpers shared by the framework and the app: network state, file names, keyboard,
 * permission message, installed packages and the map languages.
 */
public class Utils {

    /**
     * The languages a map can be written in, as ISO 639-1 codes. A map stores the code; the
     * screens show the name the device locale gives it.
     */
    private static final String[] LANGUAGE_CODES = {
            "en", "it", "fr", "de", "es", "pt", "nl", "pl", "ru", "ja", "zh", "ko"
    };

    private static Utils instance;

    private final Random random = new Random();

    private Utils(){

    }

    public static Utils getInstance(){
        if(instance == null){
            instance = new Utils();
        }
        return instance;
    }

    public boolean isOnline(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The display name of a content uri, else the last segment of its path; never null.
     */
    public String getFileName(Context context, Uri uri){
        String name = null;
        if("content".equals(uri.getScheme())){
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if(cursor != null && cursor.moveToFirst()){
                    name = cursor.getString(0);
                }
            }
        }
        if(name == null){
            name = uri.getLastPathSegment();
        }
        return name == null ? "" : name;
    }

    public void closeKeyboard(Activity activity, View view){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Tells the user that storage access is needed and offers to open the settings page of the
     * given package, where it can be allowed.
     */
    public void showRequestPermissionMessage(Activity activity, String packageName){
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.framework_permission_title)
                .setMessage(R.string.framework_permission_message)
                .setPositiveButton(R.string.framework_permission_settings, (dialog, which) ->
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + packageName))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public boolean isPackageInstalled(String packageName, PackageManager packageManager){
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A random number from 0 to max - 1.
     */
    public int getRand(int max){
        return random.nextInt(max);
    }

    /**
     * A new list of the language names, in the order of LANGUAGE_CODES.
     */
    public List<String> getLanguageList(){
        List<String> list = new ArrayList<>();
        for(String code : LANGUAGE_CODES){
            list.add(getLanguageFromCode(code));
        }
        return list;
    }

    /**
     * The name of the language, as getLanguageList shows it; "" for no code.
     */
    public String getLanguageFromCode(String code){
        if(code == null){
            return "";
        }
        return new Locale(code).getDisplayLanguage();
    }

    /**
     * The code of a name from getLanguageList, null for a name that is not there.
     */
    public String getLanguageCode(String name){
        for(String code : LANGUAGE_CODES){
            if(getLanguageFromCode(code).equals(name)){
                return code;
            }
        }
        return null;
    }
}
