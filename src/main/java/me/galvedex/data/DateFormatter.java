package me.galvedex.data;

/**
 * Formats the time left until a moment, for the "Ends in ..." labels.
 */
public class DateFormatter {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * Time left from now until endMillis, rounded down: "2 days 3 hrs" from a day on,
	 * "3 hrs 20 mins" from an hour on, "45 mins" below that, and "0 mins" once it has passed.
	 */
	public static String getTimeString(long endMillis) {
		long left = endMillis - System.currentTimeMillis();
		if (left <= 0) {
			return "0 mins";
		}
		long days = left / DAY;
		long hours = (left % DAY) / HOUR;
		long minutes = (left % HOUR) / MINUTE;
		if (days > 0) {
			return days + " days " + hours + " hrs";
		} else if (hours > 0) {
			return hours + " hrs " + minutes + " mins";
		} else {
			return minutes + " mins";
		}
	}
}
