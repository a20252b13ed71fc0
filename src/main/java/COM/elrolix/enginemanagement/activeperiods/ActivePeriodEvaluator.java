package COM.elrolix.enginemanagement.activeperiods;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.activeperiods.FMEActivePeriod;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;

/**
 * Decides whether an active period applies at a given moment: the day lies in the date range,
 * the day of the week is one of the recurrence codes and the time of day lies in the daily
 * window. A window whose end is before its start runs past midnight. Missing bounds are open.
 */
public final class ActivePeriodEvaluator {

	private static final String[] kDayCodes = { "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN" };

	private ActivePeriodEvaluator() {
	}

	public static boolean evalActivePeriod(Date when, FMEActivePeriod activePeriod) throws FMEServerException {
		LocalDateTime now = toLocal(when);
		LocalDate day = now.toLocalDate();
		if (activePeriod.getStartDate() != null && day.isBefore(toLocal(activePeriod.getStartDate()).toLocalDate())) {
			return false;
		}
		if (activePeriod.getEndDate() != null && day.isAfter(toLocal(activePeriod.getEndDate()).toLocalDate())) {
			return false;
		}

		LocalTime time = now.toLocalTime();
		LocalTime start = activePeriod.getStartTime() == null ? LocalTime.MIN : toLocal(activePeriod.getStartTime()).toLocalTime();
		LocalTime end = activePeriod.getEndTime() == null ? LocalTime.MAX : toLocal(activePeriod.getEndTime()).toLocalTime();
		DayOfWeek windowDay = now.getDayOfWeek();
		if (!start.isAfter(end)) {
			if (time.isBefore(start) || time.isAfter(end)) {
				return false;
			}
		} else if (time.isBefore(start)) {
			// past midnight: the window belongs to the day it started on
			if (time.isAfter(end)) {
				return false;
			}
			windowDay = windowDay.minus(1);
		}
		return recursOn(activePeriod.getRecurrence(), windowDay);
	}

	private static boolean recursOn(String recurrence, DayOfWeek day) throws FMEServerException {
		if (recurrence == null || recurrence.trim().isEmpty()) {
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
					"Active period has no recurrence");
		}
		boolean found = false;
		for (String code : recurrence.trim().split("\\s+")) {
			int index = Arrays.asList(kDayCodes).indexOf(code);
			if (index < 0) {
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
						"Unknown day in active period recurrence: " + code);
			}
			found |= DayOfWeek.of(index + 1) == day;
		}
		return found;
	}

	private static LocalDateTime toLocal(Date date) {
		return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}
}
