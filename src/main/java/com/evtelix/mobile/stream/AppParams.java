/*
 * Stores app settings as key-value pairs in one preferences file private to the app, opening it
 * through the application instance on every access. Setters write with apply(), so the new value
 * is visible to reads at once while the disk write happens in the background. Getters fall back to
 * a default when a key was never written: null for strings, 0 for ints, false for booleans, or a
 * default the caller passes. The API username, password, HTTP port, SSL flag and registration keys
 * are read here but have no setters.
 */
package com.evtelix.mobile.stream;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in the SharedPreferences of DFStreamApplication, so they can be read from
 * anywhere once the application has been created.
 */
public class AppParams {

    private static final String PREFS_NAME = "app_params";

    private static final String ADMIN_HOST_KEY = "admin_host";
    private static final String ADMIN_PORT_KEY = "admin_port";
    private static final String STREAM_PORT_KEY = "stream_port";
    private static final String DEVICE_NAME_KEY = "device_name";
    private static final String DEVICE_AUTH_PASSWORD_KEY = "device_auth_password";
    private static final String API_AUTH_USERNAME_KEY = "api_auth_username";
    private static final String API_AUTH_PASSWORD_KEY = "api_auth_password";
    private static final String API_HTTP_PORT_KEY = "api_http_port";
    private static final String USE_SSL_API_CALL_KEY = "use_ssl_api_call";
    private static final String CURRENT_CAMERA_ID_KEY = "current_camera_id";
    private static final String SCREEN_VISIBLE_KEY = "screen_visible";
    private static final String LW_USER_REGISTRATION_KEY = "lw_user_registration";

    private static SharedPreferences getPreferences() {
        // Every accessor goes through here, so all keys share the one file named by PREFS_NAME.
        return DFStreamApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(String key, String value) {
        // apply() returns without waiting for the write, so a process killed right after a set may
        // lose the value even though an immediate get returned it.
        getPreferences().edit().putString(key, value).apply();
    }

    private static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static String getAdminHost() {
        return getPreferences().getString(ADMIN_HOST_KEY, null);
    }

    public static void setAdminHost(String host) {
        putString(ADMIN_HOST_KEY, host);
    }

    /**
     * 0 when no port has been stored.
     */
    public static int getAdminPort() {
        return getPreferences().getInt(ADMIN_PORT_KEY, 0);
    }

    public static void setAdminPort(int port) {
        putInt(ADMIN_PORT_KEY, port);
    }

    /**
     * 0 when no device has been chosen through the server.
     */
    public static int getStreamPort() {
        return getPreferences().getInt(STREAM_PORT_KEY, 0);
    }

    public static void setStreamPort(int port) {
        putInt(STREAM_PORT_KEY, port);
    }

    public static String getDeviceName() {
        return getPreferences().getString(DEVICE_NAME_KEY, null);
    }

    public static void setDeviceName(String deviceName) {
        putString(DEVICE_NAME_KEY, deviceName);
    }

    public static String getDeviceAuthPassword() {
        return getPreferences().getString(DEVICE_AUTH_PASSWORD_KEY, null);
    }

    public static void setDeviceAuthPassword(String password) {
        putString(DEVICE_AUTH_PASSWORD_KEY, password);
    }

    /**
     * The caller's default is returned only when no username was ever stored.
     */
    public static String getApiAuthUsername(String defaultUsername) {
        return getPreferences().getString(API_AUTH_USERNAME_KEY, defaultUsername);
    }

    public static String getApiAuthPassword() {
        return getPreferences().getString(API_AUTH_PASSWORD_KEY, null);
    }

    /**
     * Same as the username: the caller decides the port used when none is stored.
     */
    public static int getApiHttpPort(int defaultPort) {
        return getPreferences().getInt(API_HTTP_PORT_KEY, defaultPort);
    }

    /**
     * Unset means false, so calls go without SSL until true is stored.
     */
    public static boolean useSslApiCall() {
        return getPreferences().getBoolean(USE_SSL_API_CALL_KEY, false);
    }

    public static int getCurrentCameraId() {
        // 0 is CAMERA_FACING_BACK, so the back camera is used until another id is stored.
        return getPreferences().getInt(CURRENT_CAMERA_ID_KEY, 0);
    }

    public static void setCurrentCameraId(int cameraId) {
        putInt(CURRENT_CAMERA_ID_KEY, cameraId);
    }

    public static boolean isScreenVisible() {
        return getPreferences().getBoolean(SCREEN_VISIBLE_KEY, false);
    }

    public static void setScreenVisisble(boolean visible) {
        // No boolean helper exists, so the editor is used directly, with the same apply()
        // behaviour as the other setters.
        getPreferences().edit().putBoolean(SCREEN_VISIBLE_KEY, visible).apply();
    }

    public static String getLwUserRegistration() {
        return getPreferences().getString(LW_USER_REGISTRATION_KEY, null);
    }
}
