/*
 * Encodes week days as bit flags with Sunday in the lowest bit, and turns a combined mask into
 * comma-separated day abbreviations.
 */
package com.melnevex.melnevex;

import android.content.Context;

public class WeekRegularJourneyHelper {

	public static final int SUNDAY     = 1 << 0; // 1
	public static final int MONDAY     = 1 << 1; // 2
	public static final int TUESDAY    = 1 << 2; // 4
	public static final int WEDNESDAY  = 1 << 3; // 8
	public static final int THURSDAY   = 1 << 4; // 16
	public static final int FRIDAY     = 1 << 5; // 32
	public static final int SATURDAY   = 1 << 6; // 64

	/**
	 * True when any bit of day is set in daysWeek.
	 */
	public static boolean isChecked(int daysWeek, int day) {
		return ((daysWeek & day) > 0);
	}
	
	public static String getDaysSelectedToString(Context c, int days) {
		String daysSelectedString = "";
		String[] daysAbr = c.getResources().getStringArray(R.array.days_week_array);
		// Bit i selects array entry i. For example, 3 (SUNDAY|MONDAY) yields the first two entries
		// joined by ", ".
		for (int i = 0; i < daysAbr.length; i++) {
			if ((days&1) == 1){
				if (!daysSelectedString.isEmpty()) {
					daysSelectedString += ", ";
				}
				daysSelectedString += daysAbr[i];
			}
			days >>= 1;
		}
		return daysSelectedString;
	}
	
}
