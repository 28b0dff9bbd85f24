/*
 * Serves both as a JSON:API resource, filled from the section_id, data_part_id, position and
 * editable attributes, and as a greenDAO entity. Its id is the primary key and, through the
 * overridden getId and setId, also the resource identifier. getDataPart loads the referenced
 * DataPart through the DaoSession on demand and caches it along with the key it was loaded for.
 */
package com.renvinix.echeckit.models;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.IgnoreField;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.ToOne;

/**
 * JSON:API resource of type "section_data_parts": links a data part to a section, with its
 * position in that section and whether it can be edited there.
 */
@JsonApi(type = "section_data_parts")
@Entity
public class SectionDataPart extends Resource {

    @Id
    @IgnoreField
    private String id;

    @Json(name = "section_id")
    private String sectionId;

    @Json(name = "data_part_id")
    private String dataPartId;

    @Json(name = "position")
    private int position;

    @Json(name = "editable")
    private boolean editable;

    /**
     * Not part of the JSON; getDataPart fills it from the row whose key is dataPartId.
     */
    @IgnoreField
    @ToOne(joinProperty = "dataPartId")
    private DataPart dataPart;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Holds the dataPartId value that dataPart was last loaded for; null means nothing has been
     * loaded yet.
     */
    private transient String dataPart__resolvedKey;

    public SectionDataPart() {
    }

    public SectionDataPart(String id, String sectionId, String dataPartId, int position, boolean editable) {
        this.id = id;
        this.sectionId = sectionId;
        this.dataPartId = dataPartId;
        this.position = position;
        this.editable = editable;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getSectionId() {
        return this.sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getDataPartId() {
        return this.dataPartId;
    }

    public void setDataPartId(String dataPartId) {
        this.dataPartId = dataPartId;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean getEditable() {
        return this.editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** To-one relationship, resolved on first access. */
    public DataPart getDataPart() {
        String __key = this.dataPartId;
        if (dataPart__resolvedKey == null || dataPart__resolvedKey != __key) {
            // The session is copied to a local so that the check and the use below see the same
            // value. Without a session, which the DAO sets when it attaches the entity, nothing
            // can be loaded.
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DataPartDao targetDao = daoSession.getDataPartDao();
            DataPart dataPartNew = targetDao.load(__key);
            // The load runs outside the lock, and only the cached object and its key are assigned
            // under it, so the two are set together.
            synchronized (this) {
                dataPart = dataPartNew;
                dataPart__resolvedKey = __key;
            }
        }
        return dataPart;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
