/*
 * Converts a string-keyed map to and from JSON text so greenDAO can keep it in one TEXT column. It
 * uses the Gson from RestAdapter, so stored maps and network payloads share one Gson setup.
 */
package com.renvinix.echeckit.converters;

import com.renvinix.echeckit.network.RestAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.greendao.converter.PropertyConverter;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Stores a Map<String, Object> as a JSON text column, using the app's shared Gson.
 */
public class MapConverter implements PropertyConverter<Map<String, Object>, String> {

    /**
     * The full generic type makes Gson read JSON objects back as Map<String, Object>.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

    @Override
    public Map<String, Object> convertToEntityProperty(String databaseValue) {
        Gson gson = RestAdapter.getGson();
        return gson.fromJson(databaseValue, MAP_TYPE);
    }

    @Override
    public String convertToDatabaseValue(Map<String, Object> entityProperty) {
        Gson gson = RestAdapter.getGson();
        return gson.toJson(entityProperty, MAP_TYPE);
    }
}
