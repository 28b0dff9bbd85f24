/*
 * Record for one entry of a collection, persisted by greenDAO and exchanged as a JSON:API
 * resource. It stores its name, its owning collection and its parent item as strings.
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
 * JSON:API resource of type "collection_items": one row of a collection, listed in searchable
 * tables. parentItemId names the item of the parent collection it belongs to.
 */
@JsonApi(type = "collection_items")
@Entity
public class CollectionItem extends Resource implements TableItem {

    /**
     * Marked as the greenDAO key but excluded from JSON attributes. The getId and setId overrides
     * route the resource's id to this field.
     */
    @Id
    @IgnoreField
    private String id;

    @Json(name = "name")
    private String name;

    /**
     * CollectionItemDao matches this value against a collection's id to build Collection.getItems.
     */
    @Json(name = "collection_id")
    private String collectionId;

    @Json(name = "parent_item_id")
    private String parentItemId;

    public CollectionItem() {
    }

    /**
     * CollectionItemDao.readEntity passes cursor columns in this parameter order, so reordering
     * the parameters would swap stored values.
     */
    public CollectionItem(String id, String name, String collectionId, String parentItemId) {
        this.id = id;
        this.name = name;
        this.collectionId = collectionId;
        this.parentItemId = parentItemId;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCollectionId() {
        return this.collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getParentItemId() {
        return this.parentItemId;
    }

    public void setParentItemId(String parentItemId) {
        this.parentItemId = parentItemId;
    }
}
