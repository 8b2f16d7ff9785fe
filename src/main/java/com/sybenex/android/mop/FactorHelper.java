/*
 * Gathers device, operating-system, settings, storage, installed-package and rendering attributes,
 * each returned by its own getter as a primitive or a string, from one lazily created shared
 * instance. Most getters read through NcMobileSdk.getApplicationContext(), so that context must be
 * available before they are called. List results are turned into text with List.toString(), giving
 * forms like "[1080, 1920]". Two getters run a shell command through executeShellCommand and parse
 * its text output. getCanvasInfo draws a fixed image into an off-screen bitmap and returns it as a
 * base64 PNG data URI after a label prefix.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FactorHelper {
    /**
     * Radius in pixels of each circle in the canvas image; circle bitmaps are twice this on each
     * side, and the circle offsets and the ring path are derived from it, e.g. ring centre and
     * outer radius 50 * 1.5 = 75.
     */
    private static final int CANVAS_INFO_GRAPHIC_RADIUS = 50;

    private static FactorHelper instance;

    /**
     * The null check is repeated inside the class lock so that two threads racing on the first
     * call still create only one instance.
     */
    public static FactorHelper get() {
        if (instance == null) {
            synchronized (FactorHelper.class) {
                if (instance == null) {
                    instance = new FactorHelper();
                }
            }
        }

        return instance;
    }

    private FactorHelper() {
    }

    String getDeviceTag() {
        String deviceTag = NcPreference.getDeviceTag();
        // A missing tag becomes an empty string, so callers never receive null here.
        return (deviceTag == null) ? "" : deviceTag;
    }

    String getDeviceModel() {
        return Utils.getDeviceModel();
    }

    String getManufacturer() {
        return Build.MANUFACTURER;
    }

    String getScreenInfo() {
        List<Integer> list = new ArrayList<>();
        DisplayMetrics displayMetrics = NcMobileSdk.getApplicationContext().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        list.add(width);
        list.add(height);
        // Pixel width then height from the current display metrics, rendered as text such as
        // "[1080, 1920]".
        return list.toString();
    }

    int getTotalInternalStorageSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockCount;
        long blockSize;

        // API 18 and later use the long accessors; older releases only offer the int ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            blockCount = stat.getBlockCount();
        }
        // The product is taken as long before dividing, then the MiB total is truncated to int,
        // e.g. 4096-byte blocks * 1,000,000 blocks = 4,096,000,000 bytes / 1,048,576 = 3906.
        return (int) ((blockSize * blockCount) / (1024 * 1024));
    }

    int getTotalExternalStorageSize() {
        // Unmounted external storage reports 0 rather than throwing.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return 0;
        }

        long blockCount;
        long blockSize;

        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            blockCount = stat.getBlockCount();
        }

        return (int) ((blockSize * blockCount) / (1024 * 1024));
    }

    String getKernelInfo() {
        // Joins kernel version, name and architecture with underscores; a missing system property
        // appears as the text "null".
        return getKernelVersion() + "_" + getKernelName() + "_" + getKernelArch();
    }

    private String getKernelVersion() {
        return System.getProperty("os.version");
    }

    private String getKernelName() {
        return System.getProperty("os.name");
    }

    private String getKernelArch() {
        return System.getProperty("os.arch");
    }

    String getOsName() {
        StringBuilder sb = new StringBuilder();

        // Gives text such as "Android 10" from the release string.
        sb.append("Android");
        sb.append(" ");
        sb.append(Build.VERSION.RELEASE);

        return sb.toString();
    }

    String getUserAgentStringInHttp() {
        // A throwaway WebView is built only to read its default user agent and is destroyed at
        // once.
        WebView webView = new WebView(NcMobileSdk.getApplicationContext());
        String userAgent = webView.getSettings().getUserAgentString();
        webView.destroy();
        return userAgent;
    }

    String getStructureOfSystemStorage() {
        // Keeps the first space-separated field of each output line of df; if the command fails
        // the output is empty and the result is "[]".
        String directoryList = executeShellCommand("df");
        List<String> systemInnerDirectoryList = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(directoryList, "\n");

        // The first line is the column header and is dropped.
        if (st.hasMoreTokens()) {
            st.nextToken();
        }

        while (st.hasMoreTokens()) {
            String directory = st.nextToken();
            String[] directoryInfo = directory.split(" ");
            systemInnerDirectoryList.add(directoryInfo[0]);
        }

        return systemInnerDirectoryList.toString();
    }

    int getTimezone() {
        // Raw offset in minutes with the sign flipped, ignoring daylight saving: UTC+9 gives
        // 32,400,000 ms / 1000 / 60 = 540, returned as -540.
        return (TimeZone.getDefault().getRawOffset() / 1000 / 60 * -1);
    }

    String getFormatOfHour() {
        return DateFormat.is24HourFormat(NcMobileSdk.getApplicationContext()) ? "24" : "12";
    }

    String getFormatOfDate() {
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(NcMobileSdk.getApplicationContext());
        String pattern = "";
        // Returns an empty string when the locale's date format is not a SimpleDateFormat, since
        // only that type exposes a pattern.
        if (dateFormat instanceof SimpleDateFormat) {
            pattern = ((SimpleDateFormat) dateFormat).toPattern();
        }

        return pattern;
    }

    boolean isAutoTimeSync() {
        int autoTime = 0;
        try {
            // API 17 and later read the Global key, older releases the System key; a missing
            // setting leaves 0, so the result is false.
            autoTime = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                    Settings.System.getInt(NcMobileSdk.getApplicationContext().getContentResolver(), Settings.Global.AUTO_TIME) :
                    Settings.System.getInt(NcMobileSdk.getApplicationContext().getContentResolver(), Settings.System.AUTO_TIME);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return autoTime != 0;
    }

    boolean isAutoTimezone() {
        int autoTimeZone = 0;
        try {
            autoTimeZone = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                    Settings.System.getInt(NcMobileSdk.getApplicationContext().getContentResolver(), Settings.Global.AUTO_TIME_ZONE) :
                    Settings.System.getInt(NcMobileSdk.getApplicationContext().getContentResolver(), Settings.System.AUTO_TIME_ZONE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return autoTimeZone != 0;
    }

    int getScreenOffTimeout() {
        int time = 0;
        try {
            time = Settings.System.getInt(NcMobileSdk.getApplicationContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // The setting is in milliseconds and is returned in whole seconds, e.g. 30000 gives 30; a
        // missing setting gives 0.
        return time / 1000;
    }

    int getWifiSleepPolicy() {
        int policy = 0;
        try {
            policy = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                    Settings.System.getInt(NcMobileSdk.getApplicationContext().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY) :
                    Settings.System.getInt(NcMobileSdk.getApplicationContext().getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Raw policy value from the API-dependent key, or 0 when the setting is missing.
        return policy;
    }

    boolean isGpsProviderEnabled() {
        LocationManager locationManager = (LocationManager) NcMobileSdk.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean isEnabled = false;
        // No location service means the result stays false.
        if (locationManager != null) {
            isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        return isEnabled;
    }

    String getEnabledInputMethodList() {
        InputMethodManager immService = (InputMethodManager) NcMobileSdk.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        List<String> list = new ArrayList<>();

        // Service names of the enabled input methods; "[]" when the manager is unavailable.
        if (immService != null) {
            List<InputMethodInfo> enabledImList = immService.getEnabledInputMethodList();
            for (InputMethodInfo info : enabledImList) {
                list.add(info.getServiceName());
            }
        }
        return list.toString();
    }

    String getSystemLanguage() {
        String country = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();

        // Language then country, e.g. "ko-KR"; a locale without a country gives "ko-".
        return language + "-" + country;
    }

    /**
     * Returns true at the first positive of four checks in order: a test-keys build tag, a
     * superuser APK at a fixed path, the ability to start su, and an installed package with a
     * fixed name.
     */
    boolean isRootedDevice() {
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Throwable e) {
            // ignore
        }

        try {
            // Being able to start su at all counts as rooted. The started process is destroyed
            // at once, which also closes its streams.
            Runtime.getRuntime().exec("su").destroy();
            return true;
        } catch (IOException e) {
            // ignore
        }

        PackageManager manager = NcMobileSdk.getApplicationContext().getPackageManager();
        try {
            // NameNotFoundException means the package is absent, so the method falls through to
            // false.
            manager.getPackageInfo("stericson.busybox", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        return false;
    }

    float getFontSize() {
        // User font scale factor, e.g. 1.0 at the default size.
        return NcMobileSdk.getApplicationContext().getResources().getConfiguration().fontScale;
    }

    String getFontList() {
        // Output is split on any whitespace, and only tokens that look like font file names are
        // kept, up to 50 of them.
        String fontList = executeShellCommand("ls -act /system/fonts");
        List<String> list = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(fontList);
        String font;

        while (st.hasMoreTokens() && list.size() < 50) {
            font = st.nextToken();
            if (isFontFile(font)) {
                list.add(font);
            }
        }
        return list.toString();
    }

    private boolean isFontFile(String name) {
        // Lowercasing makes the match case-insensitive, so "Roboto-Regular.TTF" passes; names
        // containing whitespace can never match.
        Pattern directoryPattern = Pattern.compile("^\\S+\\.(ttf|otf)$");
        Matcher matcher = directoryPattern.matcher(name.toLowerCase());
        return (matcher.matches());
    }

    String getUserPackageList() {
        List<ApplicationInfo> list = NcMobileSdk.getApplicationContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        List<String> userAppList = new ArrayList<>();

        for (ApplicationInfo a : list) {
            // Apps without FLAG_SYSTEM count as user apps; getSystemPackageList keeps the
            // complement, so the two lists split the same installed set.
            if ((a.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                String packageName = a.packageName;
                userAppList.add(packageName);
            }
        }
        return userAppList.toString();
    }

    String getSystemPackageList() {
        List<ApplicationInfo> list = NcMobileSdk.getApplicationContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        List<String> systemAppList = new ArrayList<>();

        for (ApplicationInfo a : list) {
            if ((a.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                String packageName = a.packageName;
                systemAppList.add(packageName);
            }
        }
        return systemAppList.toString();
    }

    String getRingtone() {
        // Resolves the default ringtone URI, then the title of the Ringtone built from it;
        // getAlarm and getNotification do the same for their types.
        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(NcMobileSdk.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
        return RingtoneManager.getRingtone(NcMobileSdk.getApplicationContext(), ringtoneUri).getTitle(NcMobileSdk.getApplicationContext());
    }

    String getAlarm() {
        Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(NcMobileSdk.getApplicationContext(), RingtoneManager.TYPE_ALARM);
        return RingtoneManager.getRingtone(NcMobileSdk.getApplicationContext(), alarmUri).getTitle(NcMobileSdk.getApplicationContext());
    }

    String getNotification() {
        Uri alertUri = RingtoneManager.getActualDefaultRingtoneUri(NcMobileSdk.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
        return RingtoneManager.getRingtone(NcMobileSdk.getApplicationContext(), alertUri).getTitle(NcMobileSdk.getApplicationContext());
    }

    boolean isSoundEffectsEnabled() {
        // A missing setting defaults to 0, giving false.
        int soundEnabled = Settings.System.getInt(NcMobileSdk.getApplicationContext().getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
        return (soundEnabled != 0);
    }

    int getScreenBrightnessMode() {
        int screenBrightnessMode = 0;
        try {
            // Raw brightness mode value, or 0 when the setting is missing.
            screenBrightnessMode = Settings.System.getInt(NcMobileSdk.getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return screenBrightnessMode;
    }

    boolean isAutomaticRotationScreen() {
        int autoRotateOn = 0;
        try {
            // A missing setting leaves 0, so auto-rotation reads as off.
            autoRotateOn = Settings.System.getInt(NcMobileSdk.getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return (autoRotateOn != 0);
    }

    String getInstanceId() {
        return FirebaseInstanceId.getInstance().getId();
    }

    String getAndroidId() {
        return Settings.Secure.getString(NcMobileSdk.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    String getDeviceId() {
        return Utils.getDeviceGuid(NcMobileSdk.getApplicationContext());
    }

    String getAppId() {
        return NcMobileSdk.getAppId();
    }

    public String getPlatform() {
        return "AOS";
    }

    String getCanvasInfo() {
        String canvasInfo = "";

        // Returns an empty string when no bitmap is produced; otherwise a fixed label followed by
        // a PNG data URI.
        Bitmap bitmap = getCustomBitmap();
        if (bitmap != null) {
            canvasInfo = "canvas winding:yes~canvas fp:data:image/png;base64," + getEncodedStringFromBitmap(bitmap);
        }
        return canvasInfo;
    }

    private Bitmap getCustomBitmap() {
        // A 2000x200 ARGB bitmap receives, in order, an orange rectangle, two text lines, three
        // overlapping circles and a ring; the PNG of this is the result, so it reflects how the
        // device renders text, emoji and blending.
        Bitmap bitmap = Bitmap.createBitmap(2000, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setColor(Color.parseColor(convertHexCode3to6("#f60")));
        float left = 125.0f;
        float top = 1.0f;
        float width = 62.0f;
        float height = 20.0f;

        // Right and bottom subtract top: right = 125 + 62 - 1 = 186, bottom = 1 + 20 - 1 = 20.
        canvas.drawRect(left, top, left + width - top, top + height - top, paint);

        paint.setColor(Color.parseColor(convertHexCode3to6("#069")));
        // Text size is given in points and converted with the display metrics, so the pixel size
        // differs between screen densities.
        paint.setTextSize(convertPtToPixel(NcMobileSdk.getApplicationContext(), 11));

        canvas.drawText("Cwm fjordbank glyphs vext quiz, \uD83D\uDE03", 2.0f, 15.0f, paint);

        // Alpha of 51, about 20% opacity, for the second text line.
        int alpha = convertAlphaUnit();

        paint.setARGB(alpha, 102, 204, 0);
        paint.setTextSize(convertPtToPixel(NcMobileSdk.getApplicationContext(), 18));
        canvas.drawText("ud83d Cwm fjordbank glyphs vext quiz, \uD83D\uDE03", 4.0f, 45.0f, paint);

        Bitmap magentaCircle = getCircleBitmap(Color.rgb(255, 0, 255));
        Bitmap cyanCircle = getCircleBitmap(Color.rgb(0, 255, 255));
        Bitmap yellowCircle = getCircleBitmap(Color.rgb(255, 255, 0));
        Paint p = new Paint();

        p.setFilterBitmap(false);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

        // The 100x100 circles sit at (0,0), (50,0) and (25,50); with DARKEN each overlap keeps the
        // darker value of every channel.
        canvas.drawBitmap(magentaCircle, 0, 0, p);
        canvas.drawBitmap(cyanCircle, 50, 0, p);
        canvas.drawBitmap(yellowCircle, CANVAS_INFO_GRAPHIC_RADIUS / 2, CANVAS_INFO_GRAPHIC_RADIUS, p);

        p.setXfermode(null);

        Path path = new Path();
        // Two concentric circles centred at (75,75) with radii 75 and 25; the EVEN_ODD fill leaves
        // the inner disk unfilled, so a magenta ring is drawn.
        path.addCircle(CANVAS_INFO_GRAPHIC_RADIUS * 1.5f, CANVAS_INFO_GRAPHIC_RADIUS * 1.5f, CANVAS_INFO_GRAPHIC_RADIUS * 1.5f, Path.Direction.CCW);
        path.addCircle(CANVAS_INFO_GRAPHIC_RADIUS * 1.5f, CANVAS_INFO_GRAPHIC_RADIUS * 1.5f, CANVAS_INFO_GRAPHIC_RADIUS * 0.5f, Path.Direction.CCW);
        path.setFillType(Path.FillType.EVEN_ODD);

        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

        Paint darkenPaint = new Paint();
        darkenPaint.setColor(Color.rgb(255, 0, 255));

        canvas.drawPath(path, darkenPaint);
        return bitmap;
    }

    private String getEncodedStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 is ignored; NO_WRAP keeps the base64 text on
        // one line, as a data URI needs.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        byte[] byteArray = stream.toByteArray();

        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    private float convertPtToPixel(Context ctx, int pt) {
        // One point is 1/72 inch scaled by the horizontal dpi, e.g. 11 pt at 432 dpi = 11 * 432 /
        // 72 = 66 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, pt, ctx.getResources().getDisplayMetrics());
    }

    private String convertHexCode3to6(String code3) {
        // Expands shorthand colours for Color.parseColor, which rejects three-digit codes: "#f60"
        // becomes "#ff6600"; strings that don't match are returned unchanged.
        return code3.replaceAll("#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])", "#$1$1$2$2$3$3");
    }

    private int convertAlphaUnit() {
        // 255 * 0.2 = 51.0, plus 0.5 for rounding, truncated to 51.
        return (int) ((255.0f * 0.2f) + 0.5f);
    }

    private Bitmap getCircleBitmap(int color) {
        // A transparent square twice the radius on each side with one filled circle touching all
        // four edges.
        Bitmap circle = Bitmap.createBitmap(CANVAS_INFO_GRAPHIC_RADIUS * 2, CANVAS_INFO_GRAPHIC_RADIUS * 2, Bitmap.Config.ARGB_8888);
        Canvas circleCanvas = new Canvas(circle);

        circleCanvas.drawColor(Color.TRANSPARENT);

        Paint circlePaint = new Paint();
        circlePaint.setColor(color);

        Path path = new Path();
        path.addCircle(CANVAS_INFO_GRAPHIC_RADIUS, CANVAS_INFO_GRAPHIC_RADIUS, CANVAS_INFO_GRAPHIC_RADIUS, Path.Direction.CCW);

        circleCanvas.drawPath(path, circlePaint);

        return circle;
    }

    /**
     * Collects the command's standard output line by line, each line ending in '\n'; on
     * IOException or interruption it returns whatever was read so far, possibly empty.
     */
    private static String executeShellCommand(String command) {
        StringBuilder output = new StringBuilder();

        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;

            while ((line = reader.readLine()) != null) {
                output.append(line);
                output.append('\n');
            }

            reader.close();
            // Waiting comes after reading all output, so the process has finished writing before
            // its exit is awaited.
            process.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output.toString();
    }
}
