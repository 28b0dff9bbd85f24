/*
 * Gson request body pairing a report id and a data part with an activity string; fields are set
 * only through the constructor and have no getters.
 */
package com.renvinix.echeckit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ActivitySave {
    @Expose
    @SerializedName("reportId")
    private String reportId;
    @Expose
    @SerializedName("datapart")
    private String datapart;
    @Expose
    @SerializedName("activity")
    private String activity;

    public ActivitySave(String reportId, String datapart, String activity) {
        this.reportId = reportId;
        this.datapart = datapart;
        this.activity = activity;
    }
}
