/*
 * Writes an `Image` as a flat JSON object with keys `comment`, `url`, `id` and `selected`, in that
 * order. `RestAdapter` registers it with Moshi for the `Image` type, so outgoing image attributes
 * take this shape. A null image writes nothing at all.
 */
package com.renvinix.echeckit.network;

import com.renvinix.echeckit.models.Image;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

/**
 * Custom Moshi toJson Adapter for Image attributes
 */
public class ImageAdapter extends JsonAdapter<Image> {

    @Override
    public Image fromJson(JsonReader reader) throws IOException {
        return null;
    }

    @Override
    public void toJson(JsonWriter writer, Image image) throws IOException {
        if (image != null) {
            writer.beginObject();
            writer.name("comment");
            writer.value(image.getComment());
            writer.name("url");
            writer.value(image.getUrl());
            writer.name("id");
            writer.value(image.getId());
            writer.name("selected");
            writer.value(image.getSelected());
            writer.endObject();
        }
    }

}
