/*
 * Returns the current time corrected by a system setting named TIME_DIFFERENCE, which is read once
 * and cached; -1 marks "not read yet", and a missing setting counts as 0.
 */
package com.privenex.scloud.syncservice.utils;

import android.content.Context;
import android.provider.Settings;

public class Time {
	
	private static long mtimeDifference = -1;
	
	public static long getCurrentTime(Context context)
	{
		long correctedTime = System.currentTimeMillis();

		if(mtimeDifference == -1) // Not Initialized TIME_DIFFERENCE value.
		{
			try {
				mtimeDifference = Settings.System.getLong(context.getContentResolver(), "TIME_DIFFERENCE");
			} catch (Settings.SettingNotFoundException e) {
				mtimeDifference = 0L;
			}
		}
		
		// Example: a clock at 10000 ms with a difference of 300 returns 9700.
		correctedTime -= mtimeDifference; 
		
		return correctedTime;
	}

}
