package com.d3x.core.json;

import com.d3x.core.util.Formatter;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Duration JSON conversion
 */
class JsonDuration {

    /**
     * Serialize {@link Duration} instances to a formatted string that can also be used for parsing back into instance.
     */
    static class Serializer implements JsonSerializer<Duration> {
        @Override
        public JsonElement serialize(Duration value, Type type, JsonSerializationContext context) {
            return value == null ? JsonNull.INSTANCE : new JsonPrimitive(Formatter.format(value));
        }
    }

    /**
     * Parse a duration from either number value, decimal or components.
     * For example, all the following will parse:
     * <ul>
     * <li>2500 = 2.5 seconds</li>
     * <li>2.5s = 2.5 seconds</li>
     * <li>2.5 min = 2.5 minutes</li>
     * <li>2.5 days = 2.5 days</li>
     * <li>2.5h = 2.5 hours</li>
     * <li>1.5 sec = 1.5 seconds</li>
     * </ul>
     * <p>
     * This class simply looks for a number and any characters after the number to lookup its unit.
     * If a number only value is found (i.e. no non-numeric chars) it will be equivalent to milliseconds (same as Duration.ofMillis(long)).
     */
    static class Deserializer implements JsonDeserializer<Duration> {

        /**
         * Group 1 of every pattern below is this number. Only unsigned numbers match, so "-5s" is
         * rejected as malformed. Matching covers the whole text, so leading or trailing spaces are
         * rejected, while spaces between the number and the unit are allowed.
         */
        private final String decimal = "(\\d+(\\.\\d+)?)";
        private final Pattern numberPattern = Pattern.compile("\\d+");
        private final Pattern decimalPattern = Pattern.compile(decimal);
        private final Pattern secondPattern = Pattern.compile(decimal + "\\s*(s|sec)", Pattern.CASE_INSENSITIVE);
        private final Pattern minutePattern = Pattern.compile(decimal + "\\s*(m|min)", Pattern.CASE_INSENSITIVE);
        private final Pattern hourPattern = Pattern.compile(decimal + "\\s*(h|hr)", Pattern.CASE_INSENSITIVE);
        private final Pattern dayPattern = Pattern.compile(decimal + "\\s*(d|days?)", Pattern.CASE_INSENSITIVE);
        private final Pattern millisPattern = Pattern.compile(decimal + "\\s*(ms|millis)", Pattern.CASE_INSENSITIVE);

        @Override
        public Duration deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Only JSON null maps to null; a blank string maps to zero.
            if (json == JsonNull.INSTANCE) {
                return null;
            }
            String text = json.getAsString();
            if (text.trim().length() == 0) {
                return Duration.ZERO;
            }
            try {
                // Digits alone are milliseconds, so "2500" gives 2500 ms. A digit string too long
                // for a long fails Long.parseLong and is rethrown as a JsonException.
                if (numberPattern.matcher(text).matches()) {
                    return Duration.ofMillis(Long.parseLong(text));
                }
                Matcher millis = millisPattern.matcher(text);
                // Fractions of a millisecond are truncated, so "2.7ms" gives 2 ms.
                if (millis.matches()) {
                    long value = (long) Double.parseDouble(millis.group(1));
                    return Duration.ofMillis(value);
                }
                Matcher seconds = secondPattern.matcher(text);
                if (seconds.matches()) {
                    // "2.5s" gives 2.5 * 1000 = 2500 ms.
                    double value = Double.parseDouble(seconds.group(1)) * 1000;
                    return Duration.ofMillis((long) value);
                }
                Matcher minutes = minutePattern.matcher(text);
                if (minutes.matches()) {
                    double value = Double.parseDouble(minutes.group(1)) * 60 * 1000;
                    return Duration.ofMillis((long) value);
                }
                Matcher hours = hourPattern.matcher(text);
                if (hours.matches()) {
                    // "1.5h" gives 1.5 * 3600000 = 5400000 ms; the cast drops any sub-millisecond
                    // remainder.
                    double value = Double.parseDouble(hours.group(1)) * 60 * 60 * 1000;
                    return Duration.ofMillis((long) value);
                }
                Matcher days = dayPattern.matcher(text);
                if (days.matches()) {
                    // "2 days" gives 2 * 86400000 = 172800000 ms. "d", "day" and "days" are all
                    // accepted, in any case.
                    double value = Double.parseDouble(days.group(1)) * 24 * 60 * 60 * 1000;
                    return Duration.ofMillis((long) value);
                }
                Matcher decimal = decimalPattern.matcher(text);
                if (decimal.matches()) {
                    // A decimal with no unit is also milliseconds, truncated, so "2.5" gives 2 ms.
                    double value = Double.parseDouble(text);
                    return Duration.ofMillis((long) value);
                }
                throw new JsonException("Malformed duration specification " + text);
            } catch (JsonException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new JsonException("Failed to parse duration specification: " + text, ex);
            }
        }
    }
}
