/*
 * Menu entry read as the JSON:API resource type "app_menu_items", with snake_case keys mapped
 * through Moshi @Json names. It has an empty and a full constructor plus plain getters and setters
 * with no validation, so every value is kept exactly as given.
 */
package com.renvinix.echeckit.models;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "app_menu_items")
public class AppMenuItem extends Resource {

    /**
     * Separate id field; the getId and setId overrides below read and write it instead of using
     * Resource's own implementations.
     */
    private String id;

    @Json(name = "organization_id")
    private String organizationId;

    @Json(name = "name")
    private String name;

    @Json(name = "url_include")
    private String urlInclude;

    /**
     * Stored as given; nothing here sorts entries by it or checks its range.
     */
    @Json(name = "position")
    private int position;

    @Json(name = "filter_assigned_user")
    private boolean filterAssignedUser;

    @Json(name = "filter_creator")
    private boolean filterCreator;

    @Json(name = "icon")
    private String icon;

    /**
     * Arguments map one-to-one onto the fields in declaration order.
     */
    public AppMenuItem(String id, String organizationId, String name, String urlInclude, int position, boolean filterAssignedUser, boolean filterCreator, String icon) {
        this.id = id;
        this.organizationId = organizationId;
        this.name = name;
        this.urlInclude = urlInclude;
        this.position = position;
        this.filterAssignedUser = filterAssignedUser;
        this.filterCreator = filterCreator;
        this.icon = icon;
    }

    public AppMenuItem() {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrlInclude() {
        return urlInclude;
    }

    public void setUrlInclude(String urlInclude) {
        this.urlInclude = urlInclude;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Boolean getters use the get prefix rather than is, so callers must use these exact names.
     */
    public boolean getFilterAssignedUser() {
        return filterAssignedUser;
    }

    public void setFilterAssignedUser(boolean filterAssignedUser) {
        this.filterAssignedUser = filterAssignedUser;
    }

    public boolean getFilterCreator() {
        return filterCreator;
    }

    public void setFilterCreator(boolean filterCreator) {
        this.filterCreator = filterCreator;
    }

    public String getIcon(){
        return icon;
    }

    public void setIcon(String icon){
        this.icon = icon;
    }
}
