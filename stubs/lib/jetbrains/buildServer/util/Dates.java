/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.util;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class Dates {
	protected Dates() {
	}

	/**
	 * @return the start (00:00:00.000, local time) of the given date's day
	 */
	@NotNull
	public static Date truncateTime(@NotNull Date date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * @return the same time of day, the given number of calendar days earlier
	 */
	@NotNull
	public static Date daysBefore(@NotNull Date date, int days) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, -days);
		return calendar.getTime();
	}
}
