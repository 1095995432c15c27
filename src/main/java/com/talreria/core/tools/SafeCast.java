/*
 * Converts loosely typed values to a requested type. Each typed method checks the runtime type,
 * converts a Number through its xxxValue method or parses a String, and otherwise logs at debug
 * level and returns a default. The one-argument overloads pass "", 0, false or epoch time 0 as
 * that default. to() is the exception: it performs an unchecked generic cast and does no checking.
 */
package com.talreria.core.tools;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SafeCast {
	private static final String TAG = SafeCast.class.getSimpleName();

	/**
	 * Unchecked cast; nothing is verified here, so a type mismatch shows up as a
	 * ClassCastException where the caller uses the result as T.
	 */
	public static <T> T to (Object o) {
		return (T) o;
	}

	public static String toString(Object o) {
		return toString(o, "");
	}

	public static String toString(Object o, String defaultReturn) {
		String value = defaultReturn;
		// A Number becomes its toString text, so Integer 5 gives "5" and Double 2.0 gives "2.0";
		// any other type, Boolean included, gives the default.
		if(o instanceof String) value = (String) o;
		else if(o instanceof Number) value = o.toString();
		else Log.d(TAG, "Expected String, but object is type:" + ((o == null) ? "NULL" : o.getClass().getSimpleName()));
		return value;
	}

	public static int toInt(Object o) {
		return toInt(o, 0);
	}

	public static int toInt(Object o, int defaultReturn) {
		int value = defaultReturn;
		// intValue truncates toward zero and keeps only the low 32 bits: Double 3.9 gives 3, and
		// Long 4294967297 gives 1.
		if(o instanceof Number) value = ((Number) o).intValue();
		else if(o instanceof String) {
			try {
				// parseInt rejects "3.5" and " 7" with surrounding spaces, and both give the
				// default.
				value = Integer.parseInt((String) o);
			} catch(NumberFormatException e) {
				Log.d(TAG, "Expected Number (Integer), but object is String with value:" + o.toString());
			}
		}
		else Log.d(TAG, "Expected Number (Integer), but object is type" + ((o == null) ? "NULL" : o.getClass().getSimpleName()));
		return value;
	}

	public static long toLong(Object o) {
		return toLong(o, 0);
	}

	public static long toLong(Object o, long defaultReturn) {
		long value = defaultReturn;
		if(o instanceof Number) value = ((Number) o).longValue();
		else if(o instanceof String) {
			try {
				// Same rules as parseInt, but with a 64-bit range.
				value = Long.parseLong((String) o);
			} catch(NumberFormatException e) {
				Log.d(TAG, "Expected Number (Long), but object is String with value:" + o.toString());
			}
		}
		else Log.d(TAG, "Expected Number (Long), but object is type" + ((o == null) ? "NULL" : o.getClass().getSimpleName()));
		return value;
	}

	public static float toFloat(Object o) {
		return toFloat(o, 0);
	}
	
	public static float toFloat(Object o, float defaultReturn) {
		float value = defaultReturn;
		if(o instanceof Number) value = ((Number) o).floatValue();
		else if(o instanceof String) {
			try {
				// parseFloat trims surrounding whitespace and accepts exponent forms, so " 1e3 "
				// gives 1000.0.
				value = Float.parseFloat((String) o);
			} catch(NumberFormatException e) {
				Log.d(TAG, "Expected Number (Float), but object is String with value:" + o.toString());
			}
		}
		else Log.d(TAG, "Expected Number (Float), but object is type" + ((o == null) ? "NULL" : o.getClass().getSimpleName()));
		return value;
	}

	public static double toDouble(Object o) {
		return toDouble(o, 0);
	}

	public static double toDouble(Object o, double defaultReturn) {
		double value = defaultReturn;
		if(o instanceof Number) value = ((Number) o).doubleValue();
		else if(o instanceof String) {
			try {
				value = Double.parseDouble((String) o);
			} catch(NumberFormatException e) {
				Log.d(TAG, "Expected Number (Double), but object is String with value:" + ((o == null) ? "NULL"  : o.toString()));
			}
		}
		else Log.d(TAG, "Expected Number (Double), but object is type" + ((o == null) ? "NULL" : o.getClass().getSimpleName()));
		return value;
	}

	public static boolean toBool(Object o) {
		return toBool(o, false);
	}

	public static boolean toBool(Object o, boolean defaultReturn) {
		boolean value = defaultReturn;
		// parseBoolean returns true only for "true", ignoring case; any other string, including
		// "1" or "yes", yields false rather than the default.
		if(o instanceof Boolean) value = (Boolean) o;
		else if(o instanceof String) value = Boolean.parseBoolean((String) o);
		else Log.d(TAG, "Expected Boolean, but object is type" + ((o == null) ? "NULL" : o.getClass().getSimpleName()));
		return value;
	}
	  
	public static Date toDate(Object o) {
		// A default of 0 makes missing or bad input come back as the epoch start, not null.
		return toDate(o, 0);
	}

	public static Date toDate(Object o, long defaultTime) {
		Date returnDate = null;
		if(o instanceof Date) returnDate = (Date) o;
		else if(o instanceof String) {			
			// 'Z' is matched as a literal character, so the time is read in the device's default
			// time zone.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
			try {
				returnDate = dateFormat.parse((String) o);
			} catch(ParseException e){
				Log.d(TAG, e + ": Using default date value");
				returnDate = new Date(defaultTime);
			}
		} else {
			// Null or any non-Date, non-String input also gets the default time.
			Log.d(TAG, "Expected Date, but object is type" + ((o == null) ? "NULL" : o.getClass().getSimpleName()));
			returnDate = new Date(defaultTime);
		}
		return returnDate;
	}
}
