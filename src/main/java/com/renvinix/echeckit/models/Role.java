/*
 * Stores a role id and name, both as a greenDAO entity and as a JSON:API resource of type roles
 * whose only attribute is name. The id field is excluded from the attributes and reached through
 * the overridden getId/setId.
 */
package com.renvinix.echeckit.models;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.IgnoreField;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * JSON:API resource of type "roles" and greenDAO entity; users point to it by role id.
 */
@JsonApi(type = "roles")
@Entity
public class Role extends Resource {

    /**
     * Primary key of the greenDAO row.
     */
    @Id
    @IgnoreField
    private String id;

    @Json(name = "name")
    private String name;

    public Role() {
    }

    public Role(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
