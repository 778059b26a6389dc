package com.veltalix.util;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class TimeUtil {
	/**
	 * The literal " UTC" suffix is only text. The formatter applies no zone, so input must already
	 * be in UTC.
	 */
	public static final DateTimeFormatter UTC_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss' UTC'");
	
	/**
	 * For current time as Sql timestamp
	 * @return current time as Sql timestamp
	 */
	public static Timestamp now() {
		return Timestamp.from(Instant.now());
	}

	/**
	 * For formatting current UTC time to send to frontend
	 * @return current UTC time pre-formatted for human readers
	 */
	public static String nowAsUTCString() {
		return ZonedDateTime.now(ZoneOffset.UTC).format(UTC_TIME_FORMATTER);
	}
	
	/**
	 * For logging 
	 * @return current UTC time of day in ISO-8601 format 
	 */
	public static String nowAsISO8601String() {
		// ISO_TIME gives only the time of day with offset, e.g. "14:03:07.123Z", and no date.
		return ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_TIME);
	}

	/**
	 * For formatting UTC time to send to frontend
	 * @param instant time to be formatted
	 * @return instant time pre-formatted for human readers
	 */
	public static String toUTCString(Instant instant) {
		// An Instant has no year or month fields, so it must be given a zone before the pattern
		// can format it.
		return TimeUtil.toUTCString(instant.atZone(ZoneOffset.UTC));
	}

	
	/**
	 * For formatting UTC time_zoned time to send to frontend
	 * @param zonedDateTime time_zoned time to be formatted
	 * @return instant time_zoned pre-formatted for human readers
	 */
	public static String toUTCString(ZonedDateTime zonedDateTime) {
		return zonedDateTime.format(UTC_TIME_FORMATTER);
	}

	public static String toUTCString(Timestamp timestamp) {
		// Going through Instant keeps the absolute moment regardless of the JVM default time zone.
		return TimeUtil.toUTCString(timestamp.toInstant().atZone(ZoneOffset.UTC));
	}

}
