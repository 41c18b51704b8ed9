/*
 * Converts Cron values to and from Gson JSON. The serializer writes every field as its string form
 * inside one object, and the deserializer accepts either that object shape or a single string
 * passed whole to Cron.parse.
 */
package com.d3x.core.json;

import com.d3x.core.util.Cron;
import com.d3x.core.util.CronEntry;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Cron type JSON converter.
 */
class JsonCron {

    static class Serializer implements JsonSerializer<Cron> {
        @Override
        public JsonElement serialize(Cron cron, Type type, JsonSerializationContext context) {
            // A null Cron becomes JSON null rather than an empty object, so the deserializer's
            // null check can turn it back into null.
            if (cron == null) {
                return JsonNull.INSTANCE;
            }
            // Each of the seven property names here must match the key the deserializer reads, or
            // a round trip will lose that field.
            return Json.object(o -> {
                o.addProperty("seconds", cron.getSeconds().asString());
                o.addProperty("minutes", cron.getMinutes().asString());
                o.addProperty("hours", cron.getHours().asString());
                o.addProperty("daysOfMonth", cron.getDaysOfMonth().asString());
                o.addProperty("months", cron.getMonths().asString());
                o.addProperty("daysOfWeek", cron.getDaysOfWeek().asString());
                o.addProperty("years", cron.getYears().asString());
            });
        }
    }

    static class Deserializer implements JsonDeserializer<Cron> {
        @Override
        public Cron deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Both a missing element and an explicit JSON null give a null Cron.
            if (json == null || json.equals(JsonNull.INSTANCE)) {
                return null;
            }
            // A bare string such as a single cron expression takes this path and never reaches the
            // object branch.
            if (json instanceof JsonPrimitive) {
                return Cron.parse(json.getAsString());
            }
            JsonObject object = json.getAsJsonObject();
            // Only seconds may be absent: an object with no "seconds" key is built with seconds
            // parsed from "0", while the other six keys are read with getStringOrFail.
            return Cron.builder()
                    .seconds(CronEntry.parseSeconds(Json.getString(object, "seconds").orElse("0")))
                    .minutes(CronEntry.parseMinutes(Json.getStringOrFail(object, "minutes")))
                    .hours(CronEntry.parseHours(Json.getStringOrFail(object, "hours")))
                    .daysOfMonth(CronEntry.parseDaysOfMonth(Json.getStringOrFail(object, "daysOfMonth")))
                    .months(CronEntry.parseMonths(Json.getStringOrFail(object, "months")))
                    .daysOfWeek(CronEntry.parseDaysOfWeek(Json.getStringOrFail(object, "daysOfWeek")))
                    .years(CronEntry.parseYears(Json.getStringOrFail(object, "years")))
                    .build();
        }
    }
}
