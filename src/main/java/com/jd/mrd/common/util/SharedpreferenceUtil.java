/*
 * Reads and writes string and boolean values in one named SharedPreferences file in private mode.
 * Each call fetches the file by name from the context. Writes use commit, which saves
 * synchronously and returns whether the save succeeded. Missing keys read as "" or false.
 */
package com.jd.mrd.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedpreferenceUtil {
    private Context context;
    private String fileName;

    public SharedpreferenceUtil(Context context, String fileName) {
        super();
        this.context = context;
        this.fileName = fileName;
    }
    
    /**
     * A file name that callers can pass to the constructor.
     */
    public static final String SETTING_NAME = "SETTING";

    public boolean setProperty(String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit returns false when the write to storage fails.
        return editor.commit();
    }
    public boolean setProperty(String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }
    public String getStringProperty(String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                fileName, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }
    public boolean getBleanProperty(String key){
    	SharedPreferences sharedPreferences = context.getSharedPreferences(
                fileName, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, false);
    }
}
