/*
 * Formats a millisecond timestamp with a caller-given pattern, and reads the current user's server
 * time offset.
 */
package com.cyridor.app.utils;

import com.cyridor.app.model.PTProfile;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LongToDateUtil {

	/**
	 * 通过long类型的时间戳，转换为对应类型的时间
	 * 
	 * @param time
	 *            long unix类型的时间
	 * @param pattern
	 *            String 转换成的类型，例：yyyy/MM/dd HH:mm
	 * @return
	 */
	public static String formatDate(long time, String pattern) {
		// The time is milliseconds since the epoch, as Date(long) takes. An invalid pattern makes
		// the SimpleDateFormat constructor throw IllegalArgumentException.
		Date date = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(date);
	}
	
	/**
	 * 获取与服务器时间的差值，无当前用户时为0
	 */
	public static long getServerTimeOffset() {
		// Each call looks up the local profile again, so the value follows whichever user is
		// current.
		PTProfile profile = PTProfile.getLocalCurrentUserProfile();
		if (profile != null) {
			return profile.getSystemTimeOffset();
		} else {
			return 0;
		}

	}
}
