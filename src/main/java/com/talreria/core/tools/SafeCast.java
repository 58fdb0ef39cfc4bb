/*
 * Converts loosely typed values, such as those parsed from JSON, into concrete Java types without
 * throwing. Each type has a one-argument form that delegates with a zero, empty or false default.
 * The two-argument form accepts a value already of that type or a parsable String. For anything
 * else, including null, it logs a debug message and returns the default.
 */
package com.talreria.core.tools;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SafeCast {
    private static final String TAG = SafeCast.class.getSimpleName();


    // STRING
    public static String toString(Object object) {
        return toString(object, "");
    }

    public static String toString(Object object, String defaultVal) {
        // Numbers are turned into text, so Integer 42 gives "42"; a Boolean or null falls back to
        // defaultVal.
        if (object instanceof String)
            return (String) object;
        else if (object instanceof Number)
            return String.valueOf(object);

        Log.d(TAG, "Expected String, but object is type:" + (object == null ? "NULL" : object.getClass().getSimpleName()));
        return defaultVal;
    }


    // INTEGER
    public static int toInt(Object object) {
        return toInt(object, 0);
    }

    public static int toInt(Object object, int defaultValue) {
        // intValue() truncates, so Double 3.9 gives 3 and a Long beyond the int range wraps; the
        // String path is stricter, and "3.9" returns defaultValue.
        if (object instanceof Number)
            return ((Number) object).intValue();
        if (object instanceof String) {
            try {
                return Integer.parseInt((String) object);
            }catch(NumberFormatException e) {
                Log.d(TAG, "Expected Number (Integer), but object is String with value:" + String.valueOf(object));
                return defaultValue;
            }
        }

        Log.d(TAG, "Expected Number (Integer), but object is type" + (object == null ? "NULL" : object.getClass().getSimpleName()));
        return defaultValue;
    }


    // LONG
    public static long toLong(Object object) {
        return toLong(object, 0);
    }

    public static long toLong(Object object, long defaultValue) {
        // Double 12.7 gives 12, while the String "12.0" fails Long.parseLong and returns
        // defaultValue.
        if (object instanceof Number)
            return ((Number) object).longValue();
        if (object instanceof String) {
            try {
                return Long.parseLong((String) object);
            }catch(NumberFormatException e) {
                Log.d(TAG, "Expected Number (Long), but object is String with value:" + String.valueOf(object));
                return defaultValue;
            }
        }

        Log.d(TAG, "Expected Number (Long), but object is type" + (object == null ? "NULL" : object.getClass().getSimpleName()));
        return defaultValue;
    }


    // FLOAT
    public static float toFloat(Object object) {
        return toFloat(object, 0f);
    }

    public static float toFloat(Object object, float defaultValue) {
        if (object instanceof Number)
            return ((Number) object).floatValue();
        if (object instanceof String) {
            try {
                // Accepts forms such as "1e3" (1000.0) and "NaN", and ignores surrounding
                // whitespace.
                return Float.parseFloat((String) object);
            } catch (NumberFormatException e) {
                Log.d(TAG, "Expected Number (Float), but object is String with value:" + String.valueOf(object));
                return defaultValue;
            }
        }

        Log.d(TAG, "Expected Number (Float), but object is type" + (object == null ? "NULL" : object.getClass().getSimpleName()));
        return defaultValue;
    }


    // DOUBLE
    public static double toDouble(Object object) {
        return toDouble(object, 0);
    }

    public static double toDouble(Object object, double defaultValue) {
        if (object instanceof Number)
            return ((Number) object).doubleValue();
        if (object instanceof String) {
            try {
                return Double.parseDouble((String) object);
            } catch (NumberFormatException e) {
                Log.d(TAG, "Expected Number (Double), but object is String with value:" + (object == null ? "NULL" : String.valueOf(object)));
                return defaultValue;
            }
        }

        Log.d(TAG, "Expected Number (Double), but object is type" + (object == null ? "NULL" : object.getClass().getSimpleName()));
        return defaultValue;
    }


    // BOOLEAN
    public static boolean toBool(Object object) {
        return toBool(object, false);
    }

    public static boolean toBool(Object object, boolean defaultBool) {
        // Numbers are not converted: Integer 1 returns defaultBool.
        if (object instanceof Boolean)
            return (Boolean) object;
        else if (object instanceof String)
            return Boolean.parseBoolean((String) object);

        Log.d(TAG, "Expected Boolean, but object is type" + (object == null ? "NULL" : object.getClass().getSimpleName()));
        return defaultBool;
    }


    // DATE
    public static Date toDate(Object object) {
        // A default of 0 means unusable input yields the epoch, not null.
        return toDate(object, 0);
    }

    public static Date toDate(Object object, long defaultDate) {
        if (object instanceof Date) {
            return (Date) object;
        } else if (object instanceof String) {
            // The trailing Z is matched literally and the time is read as UTC.
            // Fractional seconds such as ".123" fail to parse and give the default.
            DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date finalDate;
            try {
                finalDate = dateFormatter.parse((String) object);
            } catch (ParseException e) {
                Log.d(TAG, e + ": Using default date value");
                // defaultDate is taken as epoch milliseconds.
                finalDate = new Date(defaultDate);
            }

            return finalDate;
        }

        Log.d(TAG, "Expected Date, but object is type" + (object == null ? "NULL" : object.getClass().getSimpleName()));
        // Long or other numeric timestamps are not accepted here and also fall back to
        // defaultDate.
        return new Date(defaultDate);
    }


    // DEFAULT
    @SuppressWarnings("unchecked")
    public static <T> T to(Object object) {
        // Unchecked: a wrong type is not caught here but throws ClassCastException where the
        // caller uses the result as T.
        return (T) object;
    }
}
