/*
 * Stores a report's Location in a greenDAO column as JSON text and parses it back, using the
 * shared Gson from RestAdapter so that stored and network JSON follow one configuration.
 */
package com.renvinix.echeckit.converters;

import com.renvinix.echeckit.models.Report;
import com.renvinix.echeckit.network.RestAdapter;
import com.google.gson.Gson;

import org.greenrobot.greendao.converter.PropertyConverter;

public class LocationConverter implements PropertyConverter<Report.Location, String> {

    @Override
    public Report.Location convertToEntityProperty(String databaseValue) {
        Gson gson = RestAdapter.getGson();
        return gson.fromJson(databaseValue, Report.Location.class);
    }

    @Override
    public String convertToDatabaseValue(Report.Location entityProperty) {
        Gson gson = RestAdapter.getGson();
        // Passing the class makes Gson serialize by the declared Location type.
        return gson.toJson(entityProperty,Report.Location.class);
    }
}
