package com.renvinix.echeckit.network;

import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Moshi adapter for Date that reads and writes the date strings of the given Gson, so both agree
 * on one format.
 */
public class DateAdapter extends JsonAdapter<Date> {

    private final Gson gson;

    public DateAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Date fromJson(JsonReader reader) throws IOException {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull();
        }
        return gson.fromJson(new JsonPrimitive(reader.nextString()), Date.class);
    }

    @Override
    public void toJson(JsonWriter writer, Date date) throws IOException {
        if (date == null) {
            writer.nullValue();
        } else {
            writer.value(gson.toJsonTree(date).getAsString());
        }
    }
}
