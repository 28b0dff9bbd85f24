package com.renvinix.echeckit.models;

import com.squareup.moshi.Json;

import java.util.List;

import moe.banana.jsonapi2.IgnoreField;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.ToMany;
import org.greenrobot.greendao.annotation.ToOne;

/**
 * JSON:API resource of type "collections": a named set of items for searchable tables. A
 * collection may depend on a parent collection whose selected item filters its items.
 */
@JsonApi(type = "collections")
@Entity
public class Collection extends Resource {

    @Id
    @IgnoreField
    private String id;

    @Json(name = "name")
    private String name;

    @Json(name = "parent_collection_id")
    private String parentCollectionId;

    @IgnoreField
    @ToOne(joinProperty = "parentCollectionId")
    private Collection parentCollection;

    @IgnoreField
    @ToMany(referencedJoinProperty = "collectionId")
    private List<CollectionItem> items;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private transient String parentCollection__resolvedKey;

    public Collection() {
    }

    public Collection(String id, String name, String parentCollectionId) {
        this.id = id;
        this.name = name;
        this.parentCollectionId = parentCollectionId;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentCollectionId() {
        return this.parentCollectionId;
    }

    public void setParentCollectionId(String parentCollectionId) {
        this.parentCollectionId = parentCollectionId;
    }

    /** To-one relationship, resolved on first access. */
    public Collection getParentCollection() {
        String __key = this.parentCollectionId;
        if (parentCollection__resolvedKey == null || parentCollection__resolvedKey != __key) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CollectionDao targetDao = daoSession.getCollectionDao();
            Collection parentCollectionNew = targetDao.load(__key);
            synchronized (this) {
                parentCollection = parentCollectionNew;
                parentCollection__resolvedKey = __key;
            }
        }
        return parentCollection;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<CollectionItem> getItems() {
        if (items == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CollectionItemDao targetDao = daoSession.getCollectionItemDao();
            List<CollectionItem> itemsNew = targetDao._queryCollection_Items(id);
            synchronized (this) {
                if (items == null) {
                    items = itemsNew;
                }
            }
        }
        return items;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
