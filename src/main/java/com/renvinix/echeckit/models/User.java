/*
 * Holds one user's five text fields. They are filled either by the JSON:API converter from the
 * JSON keys named in the @Json annotations, or by UserDao through the five-argument constructor.
 * The id is kept in its own field and is read and written through the overridden getId and setId.
 */
package com.renvinix.echeckit.models;

import com.renvinix.echeckit.interfaces.TableItem;
import com.squareup.moshi.Json;

import moe.banana.jsonapi2.IgnoreField;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * JSON:API resource of type "users" and greenDAO entity. Listed in searchable tables by its full
 * name.
 */
@JsonApi(type = "users")
@Entity
public class User extends Resource implements TableItem {

    @Id
    @IgnoreField
    private String id;

    @Json(name = "full_name")
    private String fullName;

    @Json(name = "email")
    private String email;

    @Json(name = "image")
    private String image;

    @Json(name = "role_id")
    private String roleId;

    public User() {
    }

    /**
     * Argument order matches UserDao's columns 0 to 4, which readEntity passes in that order.
     */
    public User(String id, String fullName, String email, String image, String roleId) {
        this.id = id;
        this.fullName = fullName;
        this.email = email;
        this.image = image;
        this.roleId = roleId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /** The name shown in a table is the full name. */
    @Override
    public String getName() {
        return fullName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }
}
