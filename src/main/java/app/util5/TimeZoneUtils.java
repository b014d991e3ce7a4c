/*
 * Maps zone ids onto a catalogue of zones read once from the bundled time_zone_data.json asset,
 * resolves a default zone, and formats timestamps shifted from one zone to another. loadZones
 * fills two static lists in step, and getCompatibleZoneId calls it before reading them. The three
 * formatting methods share one shift: the raw offset difference, plus a one-hour correction when
 * only one zone is in daylight time. resolveZoneIdAsync runs a lookup on the disk executor and
 * hands the result back on the main handler.
 */
package app.util5;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.AppExecutors;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import app.calendar.TimeZoneItem;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.util4.DateFormatter;

public class TimeZoneUtils {
    /**
     * Filled only by loadZones, in step with zoneInfos, so both lists hold the catalogue's entries
     * in the asset's order.
     */
    private static ArrayList<String> zoneIds = new ArrayList<>();

    private static ArrayList<TimeZoneItem> zoneInfos = new ArrayList<>();

    /**
     * Tries three matches in order and returns the first hit. The first is an exact catalogue
     * name. The second is the first name containing the input's last path segment, so for
     * "US/Pacific" it is any name containing "Pacific". The third is the first zone with the same
     * rules. An empty string is returned when none of them match.
     */
    public static String getCompatibleZoneId(String zoneId) {
        loadZones();

        if (zoneIds.contains(zoneId))
            return zoneId;

        for (String id : zoneIds) {
            String[] parts = zoneId.split("/");
            if (parts.length > 0 && id.contains(parts[parts.length - 1]))
                return id;
        }

        // TimeZone.getTimeZone falls back to GMT for an unknown id, so such input matches the
        // first catalogue zone whose rules equal GMT's.
        TimeZone timeZone = TimeZone.getTimeZone(zoneId);
        for (TimeZoneItem info : zoneInfos) {
            if (timeZone.hasSameRules(info.getTimeZone()))
                return info.getName();
        }

        return "";
    }

    /**
     * For an in zone at UTC+2 and an out zone at UTC-5, the raw offsets differ by 7 hours, so the
     * timestamp moves back 7 hours before the daylight checks run on it. DateUtils renders a date
     * with year and abbreviated month in the device's zone. If either zone is null, the shift is
     * skipped.
     */
    private static String formatAdjusted(Context context, long timestamp, TimeZone inTimeZone, TimeZone outTimeZone) {
        if (inTimeZone != null && outTimeZone != null) {
            // Shift by the raw offset difference, then correct for daylight saving time
            int inTimeZoneOffset = inTimeZone.getRawOffset();
            int outTimeZoneOffset = outTimeZone.getRawOffset();
            int diff = inTimeZoneOffset - outTimeZoneOffset;

            timestamp -= diff;

            if (!inTimeZone.inDaylightTime(new Date(timestamp)) && outTimeZone.inDaylightTime(new Date(timestamp))) {
                timestamp += DateUtils.HOUR_IN_MILLIS;
            } else if (inTimeZone.inDaylightTime(new Date(timestamp)) && !outTimeZone.inDaylightTime(new Date(timestamp))) {
                timestamp -= DateUtils.HOUR_IN_MILLIS;
            }
        }

        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(context, timestamp, flags);

    }

    /**
     * Same shift and the same date-only flags as formatAdjusted.
     */
    public static String formatAdjustedTime(Context context, long timestamp, TimeZone inTimeZone, TimeZone outTimeZone) {
        if (inTimeZone != null && outTimeZone != null) {
            // Shift by the raw offset difference, then correct for daylight saving time
            int inTimeZoneOffset = inTimeZone.getRawOffset();
            int outTimeZoneOffset = outTimeZone.getRawOffset();
            int diff = inTimeZoneOffset - outTimeZoneOffset;

            timestamp -= diff;

            if (!inTimeZone.inDaylightTime(new Date(timestamp)) && outTimeZone.inDaylightTime(new Date(timestamp))) {
                timestamp += DateUtils.HOUR_IN_MILLIS;
            } else if (inTimeZone.inDaylightTime(new Date(timestamp)) && !outTimeZone.inDaylightTime(new Date(timestamp))) {
                timestamp -= DateUtils.HOUR_IN_MILLIS;
            }
        }

        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(context, timestamp, flags);
    }

    /**
     * Same shift as formatAdjusted, but the flags also show the time of day and include whatever
     * AndroidUtils.getTimeFormat returns for this context.
     */
    public static String formatAdjustedWithFlags(Context context, long timestamp, TimeZone inTimeZone, TimeZone outTimeZone) {
        if (inTimeZone != null && outTimeZone != null) {
            // Shift by the raw offset difference, then correct for daylight saving time
            int inTimeZoneOffset = inTimeZone.getRawOffset();
            int outTimeZoneOffset = outTimeZone.getRawOffset();
            int diff = inTimeZoneOffset - outTimeZoneOffset;

            timestamp -= diff;

            if (!inTimeZone.inDaylightTime(new Date(timestamp)) && outTimeZone.inDaylightTime(new Date(timestamp))) {
                timestamp += DateUtils.HOUR_IN_MILLIS;
            } else if (inTimeZone.inDaylightTime(new Date(timestamp)) && !outTimeZone.inDaylightTime(new Date(timestamp))) {
                timestamp -= DateUtils.HOUR_IN_MILLIS;
            }
        }

        int flags =   AndroidUtils.getTimeFormat(context) | DateUtils.FORMAT_SHOW_DATE |
           DateUtils.FORMAT_ABBREV_MONTH| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, timestamp, flags);
    }

    /**
     * Falls back from the device's zone to the timezone in the profile config, then to
     * "America/Los_Angeles", so the result is never empty.
     */
    public static String getDefaultZoneId() {
        String zoneId = getCompatibleZoneId(TimeZone.getDefault().getID());
        if (TextUtils.isEmpty(zoneId)) {
            String tzStr = MyProfileInteractorImpl.getInstance().getConfig().getTimezone();
            if (tzStr != null && !TextUtils.isEmpty(tzStr)) {
                zoneId = TimeZoneUtils.getCompatibleZoneId(tzStr);
            }
        }

        if (TextUtils.isEmpty(zoneId)) {
            zoneId = "America/Los_Angeles";
        }

        return zoneId;
    }

    /**
     * The display text is the long daylight name while the zone is in daylight time now, and the
     * standard long name otherwise, both in English. The zone id field receives the offset text
     * from app.util4.DateFormatter, not from the formatter in this package.
     */
    public static void fillZoneInfo(TimeZoneItem item) {
        TimeZone timeZone = TimeZone.getTimeZone(item.getName());
        item.setTimeZone(timeZone);

        if (timeZone.inDaylightTime(GregorianCalendar.getInstance().getTime())) {
            String name = timeZone.getDisplayName(true, TimeZone.LONG, Locale.ENGLISH);
            item.setDisplay(name);
        } else {
            String name = timeZone.getDisplayName(Locale.ENGLISH);
            item.setDisplay(name);
        }

        String offset = DateFormatter.formatTimeZoneOffset(timeZone);
        item.setZoneId(offset);
    }

    /**
     * The new item is not added to the catalogue lists.
     */
    public static TimeZoneItem createZoneInfo(String id) {
        TimeZoneItem zoneItem = new TimeZoneItem();
        zoneItem.setName(id);

        fillZoneInfo(zoneItem);

        return zoneItem;
    }

    private static synchronized void loadZones() {
        // The empty check is synchronized, so concurrent first calls from different threads load
        // the list once.
        if (zoneIds.isEmpty()) {
            // An asset holding an empty array leaves the lists empty, so the read is repeated on
            // every later call.
            String json = AssetReader.readAssetText(ApplicationDelegate.getContext(), "time_zone_data.json");
            JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
            Gson gson = new Gson();
            for (JsonElement obj : jsonArray) {
                TimeZoneItem zoneItem = gson.fromJson(obj, TimeZoneItem.class);
                // Gson supplies the name, and fillZoneInfo then sets the time zone, display text
                // and zone id from it, overriding those fields if the JSON had them.
                fillZoneInfo(zoneItem);
                zoneIds.add(zoneItem.getName());
                zoneInfos.add(zoneItem);
            }
        }
    }

    /**
     * Both strings are shifted from currentZone, one into originTimeZone and one into outTimeZone.
     * The format shows the date only, so the result is true whenever the two shifted instants fall
     * on the same date, even at different hours.
     */
    public static boolean isSameFormattedTime( Context mContext, long timestamp, TimeZone currentZone, TimeZone originTimeZone, TimeZone outTimeZone ) {
        String currentFormattedTime = formatAdjusted( mContext, timestamp, currentZone, originTimeZone );
        String originFormattedTime = formatAdjusted( mContext, timestamp, currentZone, outTimeZone );
        return TextUtils.equals( currentFormattedTime, originFormattedTime );
    }


    /**
     * listener must be non-null, because notifyResult calls it without a check. The result arrives
     * through onSuccess, with an empty string when no zone matched.
     */
    public static void resolveZoneIdAsync(String zoneName, ResultListener<String> listener )
    {
        AppExecutors.diskIO().execute( () -> resolveZoneAsync(zoneName, listener) );
    }


    private static void resolveZoneAsync( String zoneName, ResultListener listener )
    {
        String resolvedZoneId = TimeZoneUtils.getCompatibleZoneId(zoneName);

        // Posting to the main handler makes onSuccess run on the main thread rather than on the
        // disk executor.
        AppExecutors.mainHandler().post(() -> notifyResult(listener, resolvedZoneId));
    }


    private static void notifyResult( ResultListener listener, String fileUrl )
    {
        listener.onSuccess( fileUrl );
    }
}
