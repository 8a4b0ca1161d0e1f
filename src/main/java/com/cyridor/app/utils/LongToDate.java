/*
 * Formats millisecond timestamps as text in the default time zone, and reads the current user's
 * server time offset.
 */
package com.cyridor.app.utils;

import com.cyridor.app.model.PTProfile;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LongToDate {

	public static  String formatDateTime(long time){ 
		Date date = new Date(time);
        // A new SimpleDateFormat is made on each call, since instances are not safe to share
        // across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");  
        return sdf.format(date);  
    }
	
	public static  String formatTime(long time){
		Date date = new Date(time);
		// Prints the minutes and seconds of the instant in the default time zone. For example,
		// 90000 ms gives 01:30 where the zone offset is whole hours.
		SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
		return sdf.format(date);
	}
	public static long getServerTimeOffset(){
		PTProfile profile = PTProfile.getLocalCurrentUserProfile();
		if(profile!=null){
			return profile.getSystemTimeOffset();
		}else{
			// With no local profile the offset is 0, so times are used unadjusted.
			return 0;
		}

	}
    public static  String formatDate(long time){
    	Date date = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}
}
