/*
 * Tests how the engine converts Cron values and how CronEntry checks single fields. A Cron is
 * written as a JSON object of its seven field texts. It reads back either from that object or from
 * a JSON string holding a whole cron expression.
 */
package com.d3x.core.json;

import com.d3x.core.util.Cron;
import com.d3x.core.util.CronEntry;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonCronTest {

    private final JsonIO<Cron> io = new JsonEngine().io(Cron.class);

    @Test
    void cronRoundTripsAsObjectAndReadsExpression() {
        // Seven fields: the day of month is '?' so the day-of-week range 1-5 picks the days, and
        // the year is given.
        Cron cron = Cron.parse("0 */15 9-17 ? 1,6 1-5 2030");
        String json = io.toString(cron);
        assertTrue(json.contains("\"minutes\": \"*/15\"") && json.contains("\"years\": \"2030\""), json);
        assertEquals(cron, io.fromString(json));

        // A JSON string is read as an expression; with six fields Cron.parse sets years to '*'.
        Cron noon = io.fromString("\"0 0 12 * * ?\"");
        assertEquals("12", noon.getHours().asString());
        assertEquals("?", noon.getDaysOfWeek().asString());
        assertEquals("*", noon.getYears().asString());
        // Five fields fail the field count check in Cron.parse, and the test expects that
        // IllegalArgumentException rather than a JsonException.
        assertThrows(IllegalArgumentException.class, () -> io.fromString("\"0 12 * * ?\""));
    }

    @Test
    void objectDefaultsSecondsOnlyAndNeedsEveryOtherField() {
        // The object lacks seconds, which the test expects to default to 0, while dropping hours
        // instead must fail.
        String noSeconds = "{\"minutes\":\"0\",\"hours\":\"12\",\"daysOfMonth\":\"*\",\"months\":\"*\",\"daysOfWeek\":\"?\",\"years\":\"*\"}";
        assertEquals(Cron.parse("0 0 12 * * ?"), io.fromString(noSeconds));
        assertThrows(JsonException.class, () -> io.fromString(noSeconds.replace("\"hours\":\"12\",", "")));
    }

    @Test
    void entryAcceptsRangesStepsListsAndRejectsBadFields() {
        // Both parse to equal entries because parse trims the text before storing it, and equality
        // compares that text.
        assertEquals(CronEntry.parseMinutes("0-30/5,45"), CronEntry.parseMinutes(" 0-30/5,45 "));
        assertEquals("5/10", CronEntry.parseSeconds("5/10").asString());
        assertThrows(IllegalArgumentException.class, () -> CronEntry.parseHours("24"));
        assertThrows(IllegalArgumentException.class, () -> CronEntry.parseMonths("0"));
        assertThrows(IllegalArgumentException.class, () -> CronEntry.parseDaysOfMonth("20-10"));
        // The pattern accepts a step of 0, but valid rejects it.
        assertThrows(IllegalArgumentException.class, () -> CronEntry.parseMinutes("*/0"));
        // '?' passes only in the two day fields.
        assertThrows(IllegalArgumentException.class, () -> CronEntry.parseMinutes("?"));
        // The part "1" is already outside 1970-2099, and the message must name both the field and
        // the raw text.
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> CronEntry.parseYears("1,x"));
        assertTrue(ex.getMessage().contains("years") && ex.getMessage().contains("1,x"), ex.getMessage());
    }
}
