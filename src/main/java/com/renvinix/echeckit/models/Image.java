/*
 * Holds one photo that is both a greenDAO row in the IMAGE table and a JSON:API resource. The DAO
 * persists every field, while the JSON carries url, comment, selected, uploaded, report_id and
 * state_id but not id or path. ImageDao rebuilds instances through the eight-argument constructor,
 * so that constructor's argument order must follow the table's column order.
 */
package com.renvinix.echeckit.models;

import com.squareup.moshi.Json;

import java.io.File;

import moe.banana.jsonapi2.IgnoreField;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Property;

/**
 * JSON:API resource of type "images": a photo of a report. path is the local file, url the
 * uploaded copy; uploaded turns true once the upload completes.
 */
@JsonApi(type = "images")
@Entity
public class Image extends Resource {

    /**
     * Primary key of the IMAGE row. IgnoreField keeps it out of the JSON attributes, and the
     * getId/setId overrides below make the Resource accessors use this field.
     */
    @Id
    @IgnoreField
    private String id;

    /**
     * Stored as a column but never serialized, so this value stays on the device.
     */
    @Property
    @IgnoreField
    private String path;

    @Json(name = "url")
    private String url;

    @Json(name = "comment")
    private String comment;

    @Json(name = "selected")
    private boolean selected;

    @Json(name = "uploaded")
    private boolean uploaded;

    @Json(name = "report_id")
    private String reportId;

    @Json(name = "state_id")
    private String stateId;

    /**
     * No-argument form for code that creates the object first and fills its fields afterwards.
     */
    public Image() {
    }

    public Image(String id, String path, String url, String comment, boolean selected, boolean uploaded, String reportId, String stateId) {
        this.id = id;
        this.path = path;
        this.url = url;
        this.comment = comment;
        this.selected = selected;
        this.uploaded = uploaded;
        this.reportId = reportId;
        this.stateId = stateId;
    }

    /** Removes the local file, if this image has one. */
    public void deleteFile() {
        // With a null path there is nothing to remove and the call does nothing; the database row
        // and url are not touched in either case.
        if (path != null) {
            new File(path).delete();
        }
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getComment() {
        return this.comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean getUploaded() {
        return this.uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public String getReportId() {
        return this.reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getStateId() {
        return this.stateId;
    }

    public void setStateId(String stateId) {
        this.stateId = stateId;
    }
}
