package com.evtelix.mobile.stream.util;

public class Utilities {

	/**
	 * Function to convert milliseconds time to Timer Format
	 * Hours:Minutes:Seconds
	 * 
	 * @param milliseconds
	 * @return the time in String format
	 */
	public static String milliSecondsToTimer(long milliseconds) {
		String finalTimerString = "";
		String secondsString = "";
		String minuteString = "";

		// Convert total duration into time
		int hours = (int) (milliseconds / (1000 * 60 * 60));
		long rest = milliseconds % (1000 * 60 * 60);
		// rest is under one hour, so the int cast is exact and minutes stays 0 to 59; 3723000 ms
		// gives 1 h, 2 min, 3 s.
		int minutes = (int) rest / (1000 * 60);
		int seconds = (int) (rest % (1000 * 60) / 1000);
		// Add hours if there
		if (hours > 0) {
			// Hours are left out when zero, so 125000 ms gives "02:05" while 3723000 ms gives
			// "1:02:03".
			finalTimerString = hours + ":";
		}

		// Prepending 0 to seconds if it is one digit
		if (seconds < 10) {
			secondsString = "0" + seconds;
		} else {
			secondsString = "" + seconds;
		}

		if (minutes < 10) {
			minuteString = "0" + minutes;
		} else {
			minuteString = "" + minutes;
		}

		finalTimerString = finalTimerString + minuteString + ":" + secondsString;

		return finalTimerString;
	}

	/**
	 * Function to get Progress percentage
	 * 
	 * @param currentDuration
	 * @param totalDuration
	 */
	public static int getProgressPercentage(long currentDuration, long totalDuration) {
		Double percentage = (double) 0;

		// Both values are taken in seconds with their fractions, so a total under one second still
		// gives its share; 30000 of 120000 ms gives 25.
		double currentSeconds = currentDuration / 1000.0;
		double totalSeconds = totalDuration / 1000.0;

		// A zero total (an unknown or live duration) has no share to give, so 0
		if (totalSeconds == 0) {
			return 0;
		}

		// calculating percentage
		percentage = (currentSeconds / totalSeconds) * 100;

		// return percentage
		return percentage.intValue();
	}

	/**
	 * Function to change progress to timer
	 * 
	 * @param progress      progress percentage
	 * @param totalDuration total duration in milliseconds
	 * @return current duration in milliseconds
	 */
	public static int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		// The total is cut to whole seconds first: progress 50 of 125500 ms gives 125 s, then 62
		// s, then 62000 ms.
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double) progress) / 100) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}
}
