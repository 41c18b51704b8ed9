package com.d3x.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

/**
 * One field of a cron expression: '*', a number, a range a-b, a step (*&#47;n, a/n or a-b/n), or a
 * comma-separated list of those, and '?' in the two day fields.
 */
@EqualsAndHashCode
public class CronEntry {

    private static final Pattern PART = Pattern.compile("(?:\\*|(\\d{1,9})(?:-(\\d{1,9}))?)(?:/(\\d{1,9}))?");

    private final String text;

    private CronEntry(String text) {
        this.text = text;
    }

    /** Parses a seconds field of 0-59; throws IllegalArgumentException when malformed or out of range */
    public static CronEntry parseSeconds(String text) {
        return parse("seconds", text, 0, 59, false);
    }

    /** Parses a minutes field of 0-59; throws IllegalArgumentException when malformed or out of range */
    public static CronEntry parseMinutes(String text) {
        return parse("minutes", text, 0, 59, false);
    }

    /** Parses a hours field of 0-23; throws IllegalArgumentException when malformed or out of range */
    public static CronEntry parseHours(String text) {
        return parse("hours", text, 0, 23, false);
    }

    /** Parses a daysOfMonth field of 1-31, or ?; throws IllegalArgumentException when malformed or out of range */
    public static CronEntry parseDaysOfMonth(String text) {
        return parse("daysOfMonth", text, 1, 31, true);
    }

    /** Parses a months field of 1-12; throws IllegalArgumentException when malformed or out of range */
    public static CronEntry parseMonths(String text) {
        return parse("months", text, 1, 12, false);
    }

    /** Parses a daysOfWeek field of 0-7, or ?; throws IllegalArgumentException when malformed or out of range */
    public static CronEntry parseDaysOfWeek(String text) {
        return parse("daysOfWeek", text, 0, 7, true);
    }

    /** Parses a years field of 1970-2099; throws IllegalArgumentException when malformed or out of range */
    public static CronEntry parseYears(String text) {
        return parse("years", text, 1970, 2099, false);
    }

    /**
     * @return The field's text as parsed, trimmed
     */
    public String asString() {
        return text;
    }

    /**
     * @throws IllegalArgumentException naming the field and text when a part is malformed or out of range
     */
    private static CronEntry parse(String field, String text, int min, int max, boolean question) {
        String value = text.trim();
        for (String part : value.split(",", -1)) {
            if (!(question && part.equals("?")) && !valid(part, min, max)) {
                throw new IllegalArgumentException("Invalid cron " + field + " field: " + text);
            }
        }
        return new CronEntry(value);
    }

    private static boolean valid(String part, int min, int max) {
        Matcher matcher = PART.matcher(part);
        if (!matcher.matches()) {
            return false;
        }
        if (matcher.group(3) != null && Integer.parseInt(matcher.group(3)) == 0) {
            return false;
        }
        if (matcher.group(1) == null) {
            return true;
        }
        int start = Integer.parseInt(matcher.group(1));
        int end = matcher.group(2) == null ? start : Integer.parseInt(matcher.group(2));
        return min <= start && start <= end && end <= max;
    }
}
