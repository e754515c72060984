/*
 * Static helpers for device and app facts (locale tags, timezone offset, user agent, layout
 * direction), for timestamps and for message ids. The locale and user-agent lookups read the
 * context from Crisp.getContext() and fall back to an empty list or "<unknown>" when it is null.
 * The id helpers share the static messageCounter and the list of seven reserved negative ids.
 */
package im.crisp.client.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.model.IdType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public final class ClientUtils {

    private static final String uploadProviderSuffix = ".im.crisp.client.uploadfileprovider";
    /**
     * Fixed negative ids, collected in reservedIds for isReservedMessage.
     */
    public static final long reservedIdOne = -10001;
    public static final long reservedIdTwo = -10002;
    public static final long reservedIdThree = -10003;
    public static final long reservedIdFour = -10004;
    public static final long reservedIdFive = -10005;
    public static final long reservedIdSix = -10006;
    public static final long reservedIdSeven = -10007;
    private static final int randomBound = 100000;
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
    /**
     * The earliest and latest Date values that a long millisecond count can hold.
     */
    public static final Date minDate = new Date(Long.MIN_VALUE);
    public static final Date maxDate = new Date(Long.MAX_VALUE);

    private final static List<Long> reservedIds = Arrays.asList(
            reservedIdOne,
            reservedIdTwo,
            reservedIdThree,
            reservedIdFour,
            reservedIdFive,
            reservedIdSix,
            reservedIdSeven
    );

    /**
     * Incremented before use by buildIdentifier, so the first id ends in /1.
     */
    private static int messageCounter = 0;

    /**
     * Configuration.getLocales and LocaleList exist from API 24, hence the annotation; callers on
     * older versions must not reach this method.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static List<String> getLocaleTags(boolean languageOnly) {
        Context context = Crisp.getContext();
        if (context == null) {
            return Collections.emptyList();
        }

        LocaleList locales = context.getResources().getConfiguration().getLocales();
        int size = locales.size();

        List<String> languages = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            Locale locale = locales.get(i);
            String lang = locale.getLanguage();
            String country = locale.getCountry();

            if (!lang.isEmpty()) {
                // languageOnly or an empty country gives just the language, such as "en";
                // otherwise the result is "en-US". Locales with an empty language are skipped.
                String formattedLocale = lang + (languageOnly || country.isEmpty() ? "" : "-" + country);
                languages.add(formattedLocale);
            }
        }

        return languages;
    }

    public static String getUploadProviderAuthority(Context context) {
        return context.getPackageName() + uploadProviderSuffix;
    }

    public static int getTimezoneOffsetMinutes() {
        TimeZone timezone = TimeZone.getDefault();
        // getOffset includes daylight saving at the current instant; an offset of 3600000 ms gives
        // 60.
        return timezone.getOffset(new Date().getTime()) / 1000 / 60;
    }

    public static String getUserAgent() {
        Context context = Crisp.getContext();
        if (context == null) {
            return "<unknown>";
        }
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Unable to retrieve app versionCode, set userAgent to <unknown>");
            return "<unknown>";
        }
        long longVersionCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode = packageInfo.getLongVersionCode();
        } else {
            longVersionCode = packageInfo.versionCode;
        }
        // The upper 32 bits of the long version code become a major prefix only when non-zero: 42
        // gives "42", and a high word of 1 with a low word of 5 gives "1.5".
        int majorVersion = (int) (longVersionCode >> 32);
        String version = majorVersion != 0 ? majorVersion + "." : "";
        version += (int) longVersionCode;
        String name = ClientUtils.getAppLabel(context);
        String androidVersion = android.os.Build.VERSION.RELEASE;
        String androidBuild = android.os.Build.VERSION.INCREMENTAL;

        // Form: label/version (Version release (Build incremental)).
        return (name + '/' + version + " (Version " + androidVersion + " (Build " + androidBuild + "))");
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static List<String> getDefaultLocaleTags() {
        return getLocaleTags(/* languageOnly= */false);
    }

    public static String formatCurrentTimestamp() {
        return dateFormat.format(new Date());
    }

    public static String getAppLabel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }

    public static long toUniqueId(Date date) {
        // Milliseconds times 100 plus a random 0 to 63, so a time of 1000 gives 100000 to 100063;
        // ids for the same millisecond differ only in that random part.
        return date.getTime() * 100 + new Random().nextInt(64);

    }

    public static boolean isReservedMessage(ChatMessage message) {
        // True when the message id equals one of the seven reserved ids.
        return reservedIds.contains(message.getId());
    }

    @NonNull
    public static String buildIdentifier(final IdType.Kind kind) {
        final long random = new Random().nextInt(randomBound);
        // Form kind/random/counter, with random in 0 to 99999; the first call, for example, yields
        // value/<random>/1.
        return kind.getValue() + "/" + random + "/" + (++messageCounter);
    }
}
