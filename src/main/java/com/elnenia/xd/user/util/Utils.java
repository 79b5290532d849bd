/*
 * Static, stateless helpers shared by the tasks and screens. They read an HTTP response body as
 * text, and save and load serialized objects in the app's private files. They also read app,
 * device and screen details, check a phone number, hide the keyboard, hash text and format
 * amounts. getContent is the one the request tasks call before they parse JSON.
 */
package com.elnenia.xd.user.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class Utils {

    /**
     * The response body as UTF-8 text, unpacked when the server sent it gzip encoded.
     */
    public static String getContent(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        // A reply without a body gives "", and the tasks' JSONObject constructor rejects that with
        // a JSONException.
        if (entity == null) {
            return "";
        }
        InputStream in = entity.getContent();
        try {
            // The entity's own encoding is checked first and the response header second, so either
            // one can switch on gzip. Lower-casing with Locale.US keeps the match the same
            // whatever the device language.
            Header encoding = entity.getContentEncoding();
            if (encoding == null) {
                encoding = response.getFirstHeader("Content-Encoding");
            }
            if (encoding != null && encoding.getValue().toLowerCase(Locale.US).contains("gzip")) {
                in = new GZIPInputStream(in);
            }
            // The bytes are gathered in 4096-byte chunks and decoded as UTF-8 only at the end, so
            // a multi-byte character split between two reads still decodes correctly.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            // When gzip is used, in wraps the entity stream, and closing the wrapper closes the
            // entity stream too.
            in.close();
        }
    }

    /**
     * The object saved under this name in the app's files, or null when there is none.
     */
    public static Object getOjbFromFile(Context context, String name) {
        // The existence check keeps openFileInput from throwing for a missing file. A later
        // failure, such as an unreadable or incompatible file, also gives null, so callers cannot
        // tell an absent file from a bad one.
        if (!new File(context.getFilesDir(), name).exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context.openFileInput(name));
            return in.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Saves the object (null included) under this name in the app's files.
     */
    public static boolean saveOjbToFile(Context context, String name, Object obj) {
        ObjectOutputStream out = null;
        try {
            // MODE_PRIVATE overwrites any file of the same name. Any failure, including an object
            // that cannot be serialized, returns false.
            out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
            out.writeObject(obj);
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Missing package info or a null versionName gives "". In the same way, getVersionCode
        // falls back to 0.
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    public static int getSystemVersion(Context context) {
        return Build.VERSION.SDK_INT;
    }

    public static String getSystemVersionName(Context context) {
        return Build.VERSION.RELEASE;
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }

    /**
     * The device's id (Android ID), or "" when the system has none.
     */
    public static String getUniqueCode(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static String getDeviceInfo(Context context) {
        // The result joins the device id, manufacturer, model, "Android" and the release with
        // single spaces; an empty id leaves a leading space.
        return getUniqueCode(context) + " " + Build.MANUFACTURER + " " + Build.MODEL + " Android "
                + Build.VERSION.RELEASE;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * A mainland China mobile number: 11 digits starting with 1 and 3-9.
     */
    public static boolean isMobile(String mobile) {
        // matches requires the whole string to fit. An 11-digit string starting "15" passes, while
        // a 12-digit string, a leading "+86" or inner spaces fail.
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

    public static void hideInputMethod(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view's window token is used, so the keyboard can still
        // be hidden for that window.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The MD5 of the UTF-8 text, as 32 lower-case hex digits.
     */
    public static String md5Encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255, so -1 prints as "ff" rather than a
                // negative number. %02x pads 10 to "0a", giving exactly 32 characters for the
                // 16-byte digest.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Checked exceptions from the digest lookup or the encoding are rethrown unchecked. A
            // null text also ends here, as a NullPointerException wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * A money amount with two decimals, e.g. 3.5 gives "3.50".
     */
    public static String formatDecimal(double value) {
        // Locale.US keeps a dot as the decimal separator on any device language, for example 12
        // gives "12.00".
        return String.format(Locale.US, "%.2f", value);
    }
}
