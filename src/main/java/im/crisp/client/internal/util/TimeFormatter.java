/*
 * Turns dates and durations into display strings from the SDK's resources and compares dates by
 * calendar day. The relative and duration formatters share the same thresholds: 24 hours or more,
 * whole hours, whole minutes, over 15 seconds, and otherwise a "now" string. The day checks strip
 * the time-of-day fields from calendars in the default zone.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.content.res.Resources;

import im.crisp.client.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeFormatter {

    public static String formatRelativeTime(Context context, Date date) {
        long now = new Date().getTime();
        // A future date makes diff negative, so every unit is at most 0 and the result is the
        // "now" string.
        long diff = now - date.getTime();
        Resources resources = context.getResources();

        // The divisions are on integers, so each unit is truncated.
        // For example, 150000 ms gives 150 s, 2 min and 0 h.
        int seconds = (int) (diff / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;

        if (hours >= 24) {
            return formatAbsoluteDate(date);
        }
        // For example, 90 minutes gives hours 1 and so the hour plural with 1, while 20 s gives
        // the seconds string.
        if (hours > 0) {
            return resources.getQuantityString(R.plurals.crisp_sdk_date_hour, hours, hours);
        }
        if (minutes > 0) {
            return resources.getQuantityString(R.plurals.crisp_sdk_date_minute, minutes, minutes);
        }

        if (seconds > 15) {
            return resources.getString(R.string.crisp_sdk_date_second);
        }

        return resources.getString(R.string.crisp_sdk_date_now);
    }

    private static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    private static String formatAbsoluteDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.FULL).format(date);
    }

    public static boolean isToday(Date date) {
        // Both sides are stripped to midnight of their day in the default zone, so equality means
        // the same calendar day.
        return clearTime(getCalendar(date)).equals(clearTime(Calendar.getInstance()));
    }

    private static Calendar clearTime(Calendar calendar) {
        // clear changes the calendar in place; with all time fields unset, it computes the time as
        // 00:00:00.000 of that day.
        calendar.clear(Calendar.AM_PM);
        calendar.clear(Calendar.HOUR);
        calendar.clear(Calendar.HOUR_OF_DAY);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        return calendar;
    }

    public static String formatDuration(Context context, long ms) {
        Resources resources = context.getResources();

        int seconds = (int) (ms / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;

        if (hours >= 24) {
            // Unlike formatRelativeTime, 24 hours or more give a fixed string instead of a date.
            return resources.getString(R.string.crisp_sdk_duration_days);
        }
        if (hours > 0) {
            return resources.getQuantityString(R.plurals.crisp_sdk_duration_hour, hours, hours);
        }
        if (minutes > 0) {
            return resources.getQuantityString(R.plurals.crisp_sdk_duration_minute, minutes, minutes);
        }
        if (seconds > 15) {
            return resources.getString(R.string.crisp_sdk_duration_second);
        }

        return resources.getString(R.string.crisp_sdk_duration_now);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        return clearTime(getCalendar(date1)).equals(clearTime(getCalendar(date2)));
    }
}
