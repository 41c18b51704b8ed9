package com.d3x.core.util;

import lombok.Builder;
import lombok.Value;

/**
 * A cron schedule of seven fields: seconds, minutes, hours, days of month, months, days of week and years
 */
@Value
@Builder
public class Cron {
    CronEntry seconds;
    CronEntry minutes;
    CronEntry hours;
    CronEntry daysOfMonth;
    CronEntry months;
    CronEntry daysOfWeek;
    CronEntry years;

    /**
     * Parses a cron expression of six fields (seconds to days of week, every year) or seven
     *
     * @param expression The fields separated by white space, for example "0 0 12 * * ?"
     * @return The cron
     * @throws IllegalArgumentException when the expression or one of its fields is malformed
     */
    public static Cron parse(String expression) {
        String[] fields = expression.trim().split("\\s+");
        if (fields.length != 6 && fields.length != 7) {
            throw new IllegalArgumentException("Cron expression needs 6 or 7 fields: " + expression);
        }
        return Cron.builder()
                .seconds(CronEntry.parseSeconds(fields[0]))
                .minutes(CronEntry.parseMinutes(fields[1]))
                .hours(CronEntry.parseHours(fields[2]))
                .daysOfMonth(CronEntry.parseDaysOfMonth(fields[3]))
                .months(CronEntry.parseMonths(fields[4]))
                .daysOfWeek(CronEntry.parseDaysOfWeek(fields[5]))
                .years(CronEntry.parseYears(fields.length == 7 ? fields[6] : "*"))
                .build();
    }
}
