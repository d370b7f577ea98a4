package com.jalrodex.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isNetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * A Chinese mobile number: 11 digits starting with 1.
     */
    public static boolean isMobileNum(String number) {
        return number != null && number.matches("1\\d{10}");
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text.
     */
    public static String getMD5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The status bar height in px from the framework dimension, 0 when it is not defined.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Box blur (a horizontal then a vertical pass) of the bitmap. The source bitmap is changed only
     * when canReuseInBitmap is true and it is mutable; otherwise a copy is blurred. Returns null when
     * no copy can be made.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        if (sentBitmap == null) {
            return null;
        }
        Bitmap bitmap;
        if (canReuseInBitmap && sentBitmap.isMutable()) {
            bitmap = sentBitmap;
        } else {
            bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (bitmap == null || radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blurLines(pixels, temp, w, h, 1, w, radius);
        blurLines(temp, pixels, h, w, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages every pixel over 2 * radius + 1 neighbours along lines of length n (m lines). Pixel i
     * of line j is at j * lineStep + i * stride; edges repeat the border pixel.
     */
    private static void blurLines(int[] src, int[] dst, int n, int m, int stride, int lineStep, int radius) {
        int div = 2 * radius + 1;
        for (int j = 0; j < m; j++) {
            int base = j * lineStep;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = src[base + clamp(k, n) * stride];
                sa += p >>> 24;
                sr += (p >> 16) & 0xff;
                sg += (p >> 8) & 0xff;
                sb += p & 0xff;
            }
            for (int i = 0; i < n; i++) {
                dst[base + i * stride] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                int in = src[base + clamp(i + radius + 1, n) * stride];
                int out = src[base + clamp(i - radius, n) * stride];
                sa += (in >>> 24) - (out >>> 24);
                sr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                sg += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                sb += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int n) {
        return i < 0 ? 0 : (i >= n ? n - 1 : i);
    }

    /**
     * The date part of millis in the user's date format.
     */
    public static String formatDate(Context context, long millis) {
        return DateFormat.getDateFormat(context).format(new Date(millis));
    }

    /**
     * True when millis falls before noon, local time.
     */
    public static boolean isAm(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.AM_PM) == Calendar.AM;
    }

    /**
     * Seconds as "mm:ss"; minutes are not capped.
     */
    public static String formatCallTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Starts AutoNavi (AMap) navigation to lat/lon. False when AutoNavi is not installed.
     */
    public static boolean startAutoNavi(Context context, String sourceApplication, String lat, String lon) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("androidamap://navi?sourceApplication=" + sourceApplication
                        + "&lat=" + lat + "&lon=" + lon + "&dev=0&style=2"));
        intent.setPackage("com.autonavi.minimap");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean isSdcardExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
