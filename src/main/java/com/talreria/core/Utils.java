/*
 * Static helpers for an Android app: they turn URLs into cache file names and local paths, copy
 * and read streams, parse colour and date strings, read and write a few shared preferences, build
 * drawables for buttons, badges and combined icons, and launch email, SMS, dial and file-viewing
 * intents. Fonts and images are loaded through caches: typefaces come from assets or a download,
 * and bitmaps come from a Volley request, a memory LruCache or a local file. init must run before
 * the image and screen-size helpers. It fills screenWidth and screenHeight, creates mMemoryCache
 * and creates requestQueue. setDrawable and dpToScaledPixels read that state.
 */
package com.talreria.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DataLoadCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds only static members; the caches, formats and request queue below are shared by every
 * caller in the process.
 */
public final class Utils {
    private static final String TAG = "Utils";
    /**
     * Name of the folder that getAppDir creates under the external storage root.
     */
    private static final String APP_FOLDER = "dfc";
    /**
     * Preference key holding the versionCode stored by getCurrentVersion and read by
     * getLastVersion.
     */
    private static final String LAST_VERSION = "lastVersion";
    private static final String APP_SAVED_PREFERENCES = "DEEP_FIELD";
    private static final String INITIALIZED_PREF = "initialized";
    private static final String SEND_LOCATION_PREF = "sendLocation";

    public static final String PERFORMANCE_TAG = "PERF";
    public final static boolean DEBUG_MODE = true;

    /**
     * copy allocates a buffer of this size but reads only 1024 bytes into it per pass.
     */
    public static final int IO_BUFFER_SIZE = 40 * 1024;
    public static final int BUFFER_SIZE_10K = 10 * 1024;
    public static final int BUFFER_SIZE_16K = 16 * 1024;

    public static final int CAROUSEL_MAX_NUMBER_OF_SECTIONS = 4;

    public static String EMAIL_CONTENT_TYPE_PLAIN = "plain/text";
    public static String EMAIL_CONTENT_TYPE_HTML = "text/html";

    /**
     * Null until initImageCache runs; keyed by image URL and sized in kilobytes, not entries.
     */
    private static LruCache<String, Bitmap> mMemoryCache;

    /**
     * Created in init; setDrawable queues its image requests here.
     */
    private static RequestQueue requestQueue;

    /**
     * parseDate turns every non-digit into a space before parsing, so only the digits and their
     * positions must fit this pattern. The static block below fixes it to GMT, while timeFormat
     * keeps the default time zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyyy HH mm ss ", Locale.US);
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    public static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("MMM dd,yyyy hh:mma", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static int screenWidth;
    private static int screenHeight;


    public static String urlToFileName(String url) {
        String urlPostfix = url.substring(url.indexOf("/", 10));
        if (urlPostfix.contains("?")) {
            int hashIndex = urlPostfix.indexOf("hash="); // don't put hash part of url to the cache
            if (hashIndex >= 0) {
                int hashEnd = urlPostfix.indexOf("&", hashIndex);
                String afterHash = "";
                // When hash is the last parameter no '&' follows, so the name ends where the hash
                // started, leaving the '?' or '&' before it.
                if (hashEnd > 0) {
                    afterHash = urlPostfix.substring(hashEnd);
                }
                urlPostfix = urlPostfix.substring(0, hashIndex) + afterHash;
            }
        }
        return urlPostfix.replaceAll("[\\/\\?\\&]", "_");
    }

    /**
     * Returns the converted path that includes the pk argument.
     */
    public static String convertUrlToFilePath(String url) {
        if (url.contains("?")) {
            String pk = null;
            int pkIndex = url.indexOf("pk=");
            if (pkIndex > 0) {
                // Moves past "pk=" so that pk holds only the value.
                pkIndex += "pk=".length();
                int pkEnd = url.indexOf("&", pkIndex);
                if (pkEnd > 0) { // is there something else in url after pk=
                    pk = url.substring(pkIndex, pkEnd);
                } else {
                    // pkIndex points at the pk value
                    pk = url.substring(pkIndex);
                }
            }
            // Drops the whole query and keeps only a search's text and the pk value, so each search
            // has its own file. "a/b?x=1&pk=42&y=2" becomes "a/b_pk_42", "s/c?search=x&pk=42"
            // becomes "s/c_search_x_pk_42"; without either it is just "a/b".
            int searchIndex = url.indexOf("?search=");
            // 8 is the length of "?search=". Splitting on '&' keeps the search text only up to the
            // next parameter.
            String search = searchIndex < 0 ? "" : "_search_" + url.substring(searchIndex + 8).split("&")[0];
            url = url.substring(0, url.indexOf("?")) + search + (pk == null ? "" : "_pk_" + pk);
        }

        return url;
    }

    /**
     * Returns the converted path that DOES NOT include the pk argument.
     */
    public static String convertUrlToFilePathWithoutPk(String url) {
        return url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
    }

    /**
     * Reads at most 1024 bytes per pass, into a buffer of its own, so copies may run at once. Both
     * streams are flushed but neither is closed; the caller closes them.
     */
    public static void copy(InputStream zin, OutputStream fOut) throws IOException {
        BufferedInputStream in = new BufferedInputStream(zin);
        BufferedOutputStream out = new BufferedOutputStream(fOut);
        final byte[] ioBuffer = new byte[IO_BUFFER_SIZE];
        int read;
        // read returns -1 only at end of stream, so a pass that reads 0 bytes just loops again.
        while ((read = in.read(ioBuffer, 0, 1024)) >= 0) {
            out.write(ioBuffer, 0, read);
        }
        out.flush();
        fOut.flush();
    }

    /**
     * Keyed by the exact input string; the opacity variant uses the string with the opacity
     * appended, e.g. "#FF8800" and 0.5 give the key "#FF88000.5".
     */
    private static final Map<String, Integer> colorsCache = new HashMap<String, Integer>();

    public static int getColorValue(String color) {
        if (color == null || color.length() == 0) {
            return 0;
        }
        Integer result = colorsCache.get(color);
        if (result == null) {
            // substring(1) drops the leading '#', and the OR forces full alpha: "#FF8800" becomes
            // 0xFFFF8800. Eight hex digits above 7FFFFFFF do not fit parseInt and throw
            // NumberFormatException.
            result = 0xff000000 | Integer.parseInt(color.substring(1), 16);
            colorsCache.put(color, result);
        }
        return result;
    }

    public static int getColorValue(String color, double opacity) {
        if (color == null || color.length() == 0) {
            return 0;
        }
        Integer result = colorsCache.get(color + opacity);
        if (result == null) {
            // Alpha comes from the opacity: 0.5 gives (int)127.5 = 127 = 0x7F, so "#FF8800"
            // becomes 0x7FFF8800. Any alpha digits already in the string are ORed into the same
            // top byte.
            int o = ((int) (255 * opacity)) << 24;
            result = o | Integer.parseInt(color.substring(1), 16);
            colorsCache.put(color + opacity, result);
        }
        return result;
    }

    /**
     * The getters below read fixed offsets of a "yyyy-MM-dd HH:mm:ss" layout: "2015-03-07
     * 14:05:09" gives year 2015, day 7, hour 14, minute 5 and second 9.
     */
    static int getYear(String startTime) {
        return Integer.parseInt(startTime.substring(0, 4));
    }

    /**
     * Maps the 1-based month text to Calendar's 0-based constants, so "03" gives Calendar.MARCH,
     * which is 2. Any value outside 1 to 12 gives 13.
     */
    static int getMonth(String startTime) {
        int month = Integer.parseInt(startTime.substring(5, 7));
        switch (month) {
            case 1:
                return Calendar.JANUARY;
            case 2:
                return Calendar.FEBRUARY;
            case 3:
                return Calendar.MARCH;
            case 4:
                return Calendar.APRIL;
            case 5:
                return Calendar.MAY;
            case 6:
                return Calendar.JUNE;
            case 7:
                return Calendar.JULY;
            case 8:
                return Calendar.AUGUST;
            case 9:
                return Calendar.SEPTEMBER;
            case 10:
                return Calendar.OCTOBER;
            case 11:
                return Calendar.NOVEMBER;
            case 12:
                return Calendar.DECEMBER;
            default:
                return 13;
        }
    }

    static int getDay(String startTime) {
        return Integer.parseInt(startTime.substring(8, 10));
    }

    static int getHour(String startTime) {
        return Integer.parseInt(startTime.substring(11, 13));
    }

    static int getMinute(String startTime) {
        return Integer.parseInt(startTime.substring(14, 16));
    }

    static int getSecond(String startTime) {
        return Integer.parseInt(startTime.substring(17, 19));
    }

    /**
     * The marker's existence is the whole test. mkdirs creates a directory with this name, so the
     * first call returns true and every later call returns false until the files dir is cleared.
     */
    static boolean isFirstRun(Context context) {
        File newFile = new File(context.getFilesDir(), "CheckFirstRun.txt");
        if (newFile.exists()) {
            return false;
        } else {
            newFile.mkdirs();
            return true;
        }
    }

    /**
     * Returns 0 when no version has ever been stored. Calling it before getCurrentVersion yields
     * the version from the previous run, because getCurrentVersion overwrites the stored value.
     */
    static int getLastVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_SAVED_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getInt(LAST_VERSION, 0);
    }

    static int getCurrentVersion(Context context) {

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SharedPreferences prefs = context.getSharedPreferences(APP_SAVED_PREFERENCES, Context.MODE_PRIVATE);
            // Stores the running versionCode, so it becomes the next "last version".
            prefs.edit().putInt(LAST_VERSION, pInfo.versionCode).apply();
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the own package is not found; the stored version is then left as it
        // was.
        return 0;
    }

    public static boolean isSendLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_SAVED_PREFERENCES, Context.MODE_PRIVATE);
        // False when the key has never been written.
        return prefs.getBoolean(SEND_LOCATION_PREF, false);
    }

    private static final int GRAY = 0xFF666666;
    private static float COLOR_CHANGE_MULTIPLIER = 1.5f;

    public static int lighter(int color) {
        // Pure black of any alpha would stay black after scaling, so it maps to GRAY instead.
        if((color & 0x00FFFFFF) == 0) return GRAY;
        int r = (int) (Color.red(color) * COLOR_CHANGE_MULTIPLIER);
        int g = (int) (Color.green(color) * COLOR_CHANGE_MULTIPLIER);
        int b = (int) (Color.blue(color) * COLOR_CHANGE_MULTIPLIER);
        // Each channel is scaled by 1.5 and clipped: 0x804020 becomes 0xC06030, and 0xC0C0C0
        // becomes 0xFFFFFF. Color.rgb drops the input's alpha, so the result is fully opaque.
        return Color.rgb(Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    /**
     * Divides each channel by 1.5, truncating: 0xC06030 becomes 0x804020. The clip to 255 never
     * applies here, and alpha is dropped.
     */
    static int darker(int color) {
        int r = (int) (Color.red(color) / COLOR_CHANGE_MULTIPLIER);
        int g = (int) (Color.green(color) / COLOR_CHANGE_MULTIPLIER);
        int b = (int) (Color.blue(color) / COLOR_CHANGE_MULTIPLIER);
        return Color.rgb(Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }


    private static final float CATEGORY_BUTTON_CORNER = 5.0f;

    /**
     * Builds a background for a button in a row. Unchecked, it fades from a lighter tone down to
     * color; checked, it fades from color down to a darker tone. first and last choose which
     * corners are rounded, so that a row of these looks like one segmented control.
     */
    static StateListDrawable getCategoryButtonDrawable(Resources resources, int color, boolean first, boolean last) {

        int lighterColor = lighter(color);
        int darkerColor  = darker(color);

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                lighterColor, color, color});
        GradientDrawable pressedDrawable =new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                color, darkerColor, darkerColor});
        gd.setShape(GradientDrawable.RECTANGLE);
        pressedDrawable.setShape(GradientDrawable.RECTANGLE);
        if (first && last) {
            // Radii come in (x, y) pairs in the order top-left, top-right, bottom-right,
            // bottom-left, so all eight set every corner.
            gd.setCornerRadii(new float[]{CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                        CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                        CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER});

            pressedDrawable.setCornerRadii(new float[]{CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                        CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                        CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER});
        } else {
            if (first) {
                // A first button rounds only its left corners: top-left and bottom-left.
                gd.setCornerRadii(new float[]{CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                        0f,0f, 0f,0f,
                        CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER});

                pressedDrawable.setCornerRadii(new float[]{CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                            0f,0f, 0f,0f,
                            CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER});
            } else {
                if (last) {
                    // A last button rounds only its right corners: top-right and bottom-right. A
                    // middle button gets no radii and stays square.
                    gd.setCornerRadii(new float[]{0f,0f, CATEGORY_BUTTON_CORNER,
                            CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                            CATEGORY_BUTTON_CORNER, 0f,0f});

                    pressedDrawable.setCornerRadii(new float[]{0f,0f, CATEGORY_BUTTON_CORNER,
                                CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                                CATEGORY_BUTTON_CORNER, 0f,0f});
                }
            }
        }
        gd.setStroke(1, GRAY);
        pressedDrawable.setStroke(1, GRAY);

        StateListDrawable sld = new StateListDrawable();

        // A StateListDrawable uses the first state set that matches, so the unchecked entry is
        // tested before the checked one.
        sld.addState(new int[]{-android.R.attr.state_checked}, gd);
        sld.addState(new int[]{android.R.attr.state_checked}, pressedDrawable);

        return sld;
    }

    public static void sendExceptionToDeveloper(Context context, Exception ex) {
        Log.e(TAG, "Error:", ex);
    }


    static Date parseDate(String value) throws ParseException {
        if (value == null) {
            return null;
        } else {
            // A null value gives null rather than an exception, and a string that does not fit
            // dateFormat throws ParseException.
            return dateFormat.parse(value.replaceAll("\\D", " "));
        }
    }

    public static String getTime(Date date) {
        // Formats in the device's default time zone, unlike parseDate, which reads in GMT.
        return timeFormat.format(date);
    }


    /**
     * Close failures are printed and swallowed so that cleanup code can go on; null is skipped.
     */
    public static void safeClose(final InputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void safeClose(final OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * contentType must not be null, since it is compared with equals below. For HTML the message
     * is passed as a Spanned from Html.fromHtml, so the mail app gets formatted text.
     */
    public static void sendEmail(Context context, String mailAddress, String subject, String message, String contentType) {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType(contentType);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        if (contentType.equals(Utils.EMAIL_CONTENT_TYPE_HTML))
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
        else
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_mail_title)));
    }

    public static void sendSMS(Context context, final String phoneNumber, String sendBody) {
        // The sms: URI carries the number, and the "sms_body" extra prefills the text.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + phoneNumber));
        sendIntent.putExtra("sms_body", sendBody);
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.send_sms_title)));
    }

    static void callPhoneNumber(Context context, Uri phoneNum) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent dial = new Intent(Intent.ACTION_DIAL, phoneNum);
        context.startActivity(dial);
    }


    /**
     * On phones, dp scales by screen width relative to 320 px: with screenWidth 720 the scale is
     * 2.25, so dp 10 gives round(22.5 + 0.05) = 23. Tablets use the display density, and a null
     * context keeps a scale of 1, so dp 10 gives 10. Before init, screenWidth is 0 and phones get
     * 0.
     */
    public static int dpToScaledPixels(final Context context, final int dp) {
        final float sizeBasedScale = Utils.getScreenWidth() / 320.0f;
        float scale = 1.0f;
        if (context != null) {
            if (!App.getDeviceFeatures().isTablet()) {
                scale = sizeBasedScale;
            } else {
                scale = context.getResources().getDisplayMetrics().density;
            }
        }
        return Math.round((dp * scale) + 0.05f );
    }

    public static int dpToPixels(final Context context, final int dp) {
        final Resources resources = context.getResources();
        // The cast truncates: at density 1.5, dp 5 gives 7.5, which becomes 7.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static void viewDownloadedFile(Context context, DownloadedFile df) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file URI of the local copy, typed with its MIME type so the chooser lists matching
        // viewers.
        Uri data = Uri.fromFile(new File(df.getLocalPath()));
        intent.setDataAndType(data, df.getMimeType());

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.open,
                df.getContentType() == null ? context.getString(R.string.document) : df.getContentType())));
    }

    public static File cacheFileToLocalStorage(Context context, String filePath)  {
        File file = null;
        File filesDir = context.getFilesDir();
        String fileWebAddressUrl = context.getString(R.string.service_url);
        String externalFileName;

        if(filePath.startsWith(fileWebAddressUrl)) {
            filesDir = new File(filesDir, "ContentService");
            externalFileName = filePath.substring(fileWebAddressUrl.length());

        } else {
            URL fileURL;
            try {
                fileURL = new URL(filePath);
            } catch (MalformedURLException e) {
                Log.e("ResourceManager", e.getMessage());
                Log.e("ResourceManager", String.valueOf(e.getStackTrace()));
                return file;
            }
            filesDir = new File(filesDir, fileURL.getProtocol());
            externalFileName = fileURL.getHost() + fileURL.getPath();

            createNoMedia(filesDir);
        }

        int lastSlashIndex = externalFileName.lastIndexOf("/");

        if (lastSlashIndex < 0) {
            Log.e("ResourceManager", "wrong file path - probably relative: " + externalFileName);

        } else {
            File rootDir;
            rootDir = new File(filesDir, externalFileName.substring(0, lastSlashIndex));
            // A failed mkdirs is only logged, and the File is still returned.
            if(!rootDir.exists() && !rootDir.mkdirs()) {
                Log.wtf(TAG, "Creating Directory: " + rootDir);
            }
            createNoMedia(rootDir);

            file = new File(rootDir, externalFileName.substring(lastSlashIndex + 1));
        }

        return file;
    }
    /**
     * The empty .nomedia file tells Android's media scanner to skip the folder. Failures are only
     * logged, including the IOException that createNewFile throws when the folder does not exist.
     */
    private static void createNoMedia(File path) {
        try {
            File noMedia = new File(path, ".nomedia");
            if (!noMedia.exists()) {
                if (!noMedia.createNewFile()) {
                    Log.w(TAG, "Cannot create file .nomedia at " + path);
                }
            }
        } catch (IOException ioex) {
            Log.wtf(TAG, "Util.createNoMedia + Exception creating file .nomedia - " + ioex);
        }
    }


    /**
     * A key with a null value records that loading has already started, so the font is not tried
     * again.
     */
    private static Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static Typeface getTypeface(final Context context, final String fontName) {
        if (fontName == null || "".equals(fontName)) {
            return null;
        }

        Typeface result = typefaces.get(fontName);
        if (result == null && !typefaces.containsKey(fontName)) {

            try {
                // Asset names are the lowercased font name plus ".ttf", so "MyFont" loads
                // "myfont.ttf".
                result = Typeface.createFromAsset(context.getAssets(), fontName.toLowerCase() + ".ttf");
                typefaces.put(fontName, result);
            } catch (final Exception e) {
                typefaces.put(fontName, null);
            }

            if (result == null) {
                try {
                    // Falls back to downloading the same file name from fonts_url through the
                    // resource manager; the callback caches the typeface built from the downloaded
                    // file.
                    BaseAppHelper.getResourceManager().loadData(context.getString(R.string.fonts_url) + "/" + fontName.toLowerCase() + ".ttf",
                            new DataLoadCallback() {
                                @Override
                                public void onLoad(InputStream data, final File file, final Date lastModified, boolean newlyLoaded) throws Exception {
                                    try {
                                        BufferedReader br = new BufferedReader(new InputStreamReader(data));
                                        String s = br.readLine();
                                        // The first line is checked for an error text that a
                                        // server may return instead of font bytes. An empty stream
                                        // makes s null; the resulting NullPointerException is
                                        // caught below and logged as "Incorrect font".
                                        if (s.contains("Request Error")) {
                                            Log.e("TYPEFACE", "Request Error " + s);
                                        } else {
                                            // The stream is closed before use, because the
                                            // typeface is read from the file and not from the
                                            // stream.
                                            Utils.safeClose(data);
                                            if (file != null && file.exists()) {
                                                typefaces.put(fontName, Typeface.createFromFile(file));
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e("TYPEFACE", "Incorrect font");
                                    }
                                }

                                @Override
                                public void inaccessible() {

                                }

                                @Override
                                public void finish() {

                                }

                            }, false, null);
                } catch (Exception e) {
                    Log.e(TAG, "unable to download font");
                }

                // If the download has not stored a typeface by now, DEFAULT is cached, and later
                // calls get it unless the callback replaces it. This call still returns null in
                // that case.
                result = typefaces.get(fontName);
                if (result == null) {
                    typefaces.put(fontName, Typeface.DEFAULT);
                }
            }
        }
        return result;
    }

    /**
     * setDrawable calls only action. setDrawableWithActivity's action moves to the UI thread and
     * calls fastAction there, where fastAction sets the image directly.
     */
    public static interface Action {
        void action(Drawable drawable);

        void fastAction(Drawable drawable);
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    public static String getDefault(String s) {
        return s == null ? "" : s;
    }

    public static Date getDefault(Date date) {
        // A null date becomes the epoch, Date(0).
        return date == null ? new Date(0) : date;
    }

    /**
     * Scales a size to font points; the result is a whole number.
     */
    public static double toFontPoints(double in) {
        // The long from Math.round is halved with integer division: 10 gives round(17.8) = 18,
        // then 9; 12 gives round(21.36) = 21, then 10.
        return Math.round(in * 2 * 0.89) / 2;
    }

    /**
     * 0 until init has run.
     */
    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static String toString(InputStream stream) throws IOException {
        StringWriter sw = new StringWriter();
        // No charset is given, so bytes are decoded with the platform default. The stream is left
        // open.
        InputStreamReader reader = new InputStreamReader(stream);
        int n;
        char[] buffer = new char[10 * 1024];
        while ( -1 != (n = reader.read(buffer))) {
            sw.write(buffer,0,n);
        }
        return sw.toString();
    }

    /**
     * Must run before setDrawable, whose cache lookup and request queue are created here.
     */
    public static void init(Context context) {
        initScreenParams(context);
        initImageCache();
        requestQueue = Volley.newRequestQueue(context);
    }

    private static void initScreenParams(Context context) {
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } catch (Throwable ex) {
            // If the display metrics cannot be read, a 240 x 320 screen is assumed.
            screenWidth = 240;
            screenHeight = 320;
        }
    }

    private static void initImageCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // One eighth of the heap in KB: a 256 MB limit gives 262144 KB, so the cache holds about
        // 32768 KB of bitmaps. A 100 x 100 ARGB_8888 bitmap counts as 40000 / 1024 = 39 KB.
        final int cacheSize = maxMemory / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    private static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
    }

    private static Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }


    private static File getAppDir(Context context, File rootFolder) {
        File appDir = new File(rootFolder, Utils.APP_FOLDER);
        // mkdir creates only this one level, so the external root must already exist.
        if(!appDir.exists() && !appDir.mkdir()) {
            Log.w(TAG, "Cannot create directory at " + appDir);
        }
        createNoMedia(appDir);
        return appDir;
    }

    /**
     * Returns rootDir/path, creating an empty file when none exists. Returns null when there is no
     * external storage or creation fails; a path naming subfolders that do not exist makes
     * createNewFile throw, which also gives null.
     */
    public static File getFile(Context context, String path) {
        File myExternalFile = null;
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        if (externalStorageDirectory == null) {
            Log.e(TAG, "no sdcard");
        } else {
            final File rootDir = getAppDir(context, externalStorageDirectory);
            myExternalFile = new File(rootDir, path);
            if (!myExternalFile.exists()) {
                try {
                    if (!myExternalFile.createNewFile()) {
                        Log.e(TAG, "file creation error");
                        myExternalFile = null;
                    }
                } catch (IOException e) {
                    myExternalFile = null;
                    Log.e(TAG, "file creation error");
                }
            }
        }
        return myExternalFile;
    }

    public static void setSpecialDrawable(String drawableName, final Action action, final Context context){
        setDrawableWithContext(drawableName, context, action);
    }
    public static void setSpecialDrawable(String drawableName, final int imageWidth, final int imageHeight, final Action action) {
        setDrawable(drawableName, imageWidth, imageHeight, action);
    }
    /**
     * A cache hit calls action at once with the cached bitmap. A miss queues a Volley request
     * scaled to at most imageWidth by imageHeight. If that request fails, the image is decoded
     * from the local file that cacheFileToLocalStorage maps the URL to, or the cancel icon is used
     * when no file can be mapped. Only successful network results are cached.
     */
    public static void setDrawable(String drawableName, final int imageWidth, final int imageHeight, final Action action) {
        final String drawable = drawableName;
        Bitmap bitmap = getBitmapFromMemCache(drawableName);
        if (bitmap == null) {
            try {

                Response.Listener<Bitmap> goodResponse = new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        // Cached under the URL, the same key that is looked up above.
                        addBitmapToMemoryCache(drawable, response);
                        action.action(new BitmapDrawable(App.getAppContext().getResources(), response));
                    }
                };
                Response.ErrorListener errorResponse = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Utils", "Error retrieving image " + drawable + " from prebundle. " + error.getMessage());

                        File newFile =  Utils.cacheFileToLocalStorage(App.getAppContext(), drawable);
                        if (newFile != null) {

                            // decodeFile returns null when the file is missing or cannot be
                            // decoded, and action then gets a drawable without a bitmap.
                            Bitmap bitmap = BitmapFactory.decodeFile(newFile.getPath());
                            action.action(new BitmapDrawable(App.getAppContext().getResources(), bitmap));

                        } else {
                            Log.e("Utils", String.format("Error retrieving image %s from prebundle", drawable));
                            action.action(App.getAppContext().getResources().getDrawable(R.drawable.ic_action_cancel));
                        }
                    }
                };
                ImageRequest ir = new ImageRequest(drawableName, goodResponse,
                        imageWidth, imageHeight, ImageView.ScaleType.CENTER, null, errorResponse);
                // A 1000 ms timeout, one retry and a backoff multiplier of 1.0, so a failing image
                // reaches the fallback after about two seconds.
                ir.setRetryPolicy(new DefaultRetryPolicy(1000, 1, 1.0f));
                // Before init, requestQueue is null; the NullPointerException is caught below and
                // logged, and action is never called.
                requestQueue.add(ir);
            } catch (Exception ex) {
                Log.e("Utils", "image loading problems", ex);
            }
        } else {
            action.action(new BitmapDrawable(App.getAppContext().getResources(), bitmap));
        }
    }

    public static void setDrawableWithContext(String drawableName, Context context, Action action) {
        Log.d("WU", "setDrawableWithContext");
    }

    public static void setDrawableWithActivity(final Activity activity, final ImageView image, String src, final int imageWidth, final int imageHeight) {
        setDrawable(src, imageWidth, imageHeight, new Action() {
            @Override
            public void action(final Drawable d) {
                // Moves the view update onto the UI thread; runOnUiThread runs it at once when
                // already there, as happens on a cache hit.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fastAction(d);
                    }
                });
            }

            @Override
            public void fastAction(Drawable d) {
                image.setImageDrawable(d);
            }
        });
    }
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void disableThreadPolicy() {
        try {
            // permitAll lets the calling thread do disk and network work without StrictMode
            // penalties. Any Throwable from this setup is swallowed.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Exception e) {
        } catch (Throwable t) {
        }
    }


    /**
     * Puts bm1 at the left and bm2 starting at x = 88. Width is bm2's width plus 88. Height is 88
     * when bm1 is at least as tall as bm2, and otherwise bm2's height: bm1 96 px and bm2 80 px
     * give 88.
     */
    static Bitmap concatBitmap(Bitmap bm1, Bitmap bm2, int actionBarHeight) {

        int w = bm2.getWidth() + 88;
        int h = bm1.getHeight() >= bm2.getHeight() ? 88 : bm2.getHeight();
        Bitmap.Config config = bm1.getConfig();
        if(config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        Bitmap newBitmap = Bitmap.createBitmap(w, h, config);
        Canvas newCanvas = new Canvas(newBitmap);

        int diff = actionBarHeight - bm1.getHeight();
        // On tablets bm1 is centred against the action bar, then pushed down 5 px: with
        // actionBarHeight 112 and an icon 64 high, y = 48 / 2 + 5 = 29.
        int y = (diff / 2) + 5; // icon position at top (if ab height > icon) + half of ab height diff
        if (App.getDeviceFeatures().isTablet()) {
            newCanvas.drawBitmap(bm1, 0, y, null);
        } else {
            newCanvas.drawBitmap(bm1, 0, 0, null);
        }

        newCanvas.drawBitmap(bm2, 88, 0, null);

        return newBitmap;
    }

    static BitmapDrawable drawBadge(Context ctx, int icon, int number) {
        // The decoded resource is copied as a mutable ARGB_8888 bitmap, because a Canvas can draw
        // only into a mutable bitmap.
        Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), icon).copy(Bitmap.Config.ARGB_8888, true);

        // Paint for the badge text
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(45);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        // Paint for the outer circle
        Paint whiteCircle = new Paint();
        whiteCircle.setStyle(Paint.Style.FILL_AND_STROKE);
        whiteCircle.setColor(Color.WHITE);

        // Paint for the inner circle
        Paint redCircle = new Paint();
        redCircle.setStyle(Paint.Style.FILL_AND_STROKE);
        redCircle.setColor(Color.RED);

        Canvas canvas = new Canvas(bm);
        // Two circles centred at (39, 39): the white one of radius 38 under the red one of radius
        // 33 leaves a 5 px white ring. Sizes are raw pixels and are not scaled by density.
        canvas.drawCircle(39, 39, 38, whiteCircle);
        canvas.drawCircle(39, 39, 33, redCircle);
        // Two or more digits start further left, at x 13 instead of 24, so the wider text stays
        // roughly centred; the baseline is y 57 in both cases.
        if (number > 9) {
            canvas.drawText(number + "", 13, 57, paint);
        } else {
            canvas.drawText(number + "", 24, 57, paint);
        }
        return new BitmapDrawable(ctx.getResources(), bm);
    }

    public static Class<?> stringToClass(String fqClassName) {
        Class<?> c = null;
        try {
            // Returns null when the class cannot be found; only ClassNotFoundException is caught.
            c = Class.forName(fqClassName);
        } catch (ClassNotFoundException e) {
            Log.e("stringToClass", "CLASS NOT FOUND: " + fqClassName);
        }
        return c;
    }

    public static String sendErrorInfoSubject() {
        return "Android Error ";
    }

    public static String appVersion() {
        return "and-7.10.0.9";
    }
}
