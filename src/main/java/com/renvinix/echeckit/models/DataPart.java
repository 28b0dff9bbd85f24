/*
 * Describes one field of a collection, read from a JSON:API "data_parts" resource through Moshi
 * and stored through greenDAO. Its behaviour is driven by dataPartType and the free-form config
 * map: getHint, getRoleId and isUserSelector read optional keys from config, and validate checks
 * an answer and records a ValidationError on the entity. Relations to its Collection and to child
 * DataParts load lazily through the DaoSession that __setDaoSession attaches, so those getters,
 * like delete, refresh and update, need an attached entity.
 */
package com.renvinix.echeckit.models;

import android.support.annotation.Nullable;
import android.util.Patterns;

import com.renvinix.echeckit.utils.Validations;
import com.squareup.moshi.Json;

import java.util.List;
import java.util.Map;

import moe.banana.jsonapi2.IgnoreField;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

import org.greenrobot.greendao.DaoException;

@JsonApi(type = "data_parts")
public class DataPart extends Resource{

    private String id;

    @Json(name="name")
    private String name;

    @Json(name="list_id")
    private String listId;

    @Json(name="collection_id")
    private String collectionId;

    /**
     * Untyped settings from the server; the code reads "hint", "type", "allow_multiple", "role_id"
     * and "is_user_selector", each cast to String or Boolean, so a value of another type throws
     * ClassCastException.
     */
    private Map<String, Object> config;

    private int position;

    @Json(name="data_part_type")
    private String dataPartType;

    private boolean required;

    /**
     * Set only by validate and setError, and left out of JSON:API serialization.
     */
    @IgnoreField
    private ValidationError error;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DataPartDao myDao;

    @IgnoreField
    @Nullable
    private Collection collection;

    /**
     * Key of the last Collection loaded into collection; getCollection loads again when
     * collectionId no longer matches it.
     */
    private transient String collection__resolvedKey;

    @IgnoreField
    private List<DataPart> listDataParts;

    public DataPart() {
    }

    public DataPart(String id, String name, String listId, String collectionId, String dataPartType, boolean required,int position, Map<String, Object> config) {
        this.id = id;
        this.name = name;
        this.listId = listId;
        this.collectionId = collectionId;
        this.dataPartType = dataPartType;
        this.required = required;
        this.position = position;
        this.config = config;
    }

    /**
     * Falls back to the field name when config has no "hint" key; config must be non-null. For
     * example a config with hint "Your email" gives "Your email", while an empty map gives name.
     */
    public String getHint(){
        return this.config.containsKey("hint")? (String) this.config.get("hint") : this.name;
    }

    /**
     * Returns true when a check failed and false when the answer passes or the type has no checks.
     * A passing answer leaves any earlier error in place; setError(null) resets it. dataPartType
     * must be non-null.
     */
    public boolean validate(Map<String, Object> value){
        boolean error = false;
        if(dataPartType.equals("comment")){
            String comment = (String) value.get("value");

            // value must hold a non-null String under "value". An optional blank comment skips the
            // format checks, but a required one is checked even when blank.
            if(required|| !comment.trim().equals("")){
                // Only "email", "rut" and "phone" are checked; a missing or different type accepts
                // any text.
                String type = (String)this.config.get("type");
                if(type!=null&&type.equals("email")){
                    if(!Patterns.EMAIL_ADDRESS.matcher(comment).matches()){
                        this.error = new ValidationError("Email", "Formato de email incorrecto");
                        error = true;
                    }

                }else if(type!=null&&type.equals("rut")){
                    if(!Validations.validarRut(comment)){
                        this.error = new ValidationError("RUT", "Rut inválido");
                        error = true;
                    }

                }else if(type!=null&&type.equals("phone")){
                    if(!Patterns.PHONE.matcher(comment).matches()){
                        this.error = new ValidationError("Teléfono", "Número de teléfono inválido");
                        error = true;
                    }
                }
            }
        }else if(dataPartType.equals("searchable_table")) {
            // For a required table, an "items" list that is present but empty fails; with no
            // "items" key it fails only when config sets "allow_multiple" to true. For example an
            // empty map with allow_multiple false passes, the same map with allow_multiple true
            // fails, and an empty items list fails either way.
            if(required) {
                if (value.containsKey("items")) {
                    List<Map<String, String>> items = (List<Map<String, String>>) value.get("items");
                    if (items.size() == 0) {
                        this.error = new ValidationError(this.name, "Debes seleccionar al menos 1 item");
                        error = true;
                    }
                }else if(this.config.containsKey("allow_multiple") && (Boolean)this.config.get("allow_multiple")){
                    this.error = new ValidationError(this.name, "Debes seleccionar al menos 1 item");
                    error = true;
                }
            }
        }

        return error;
    }

    public ValidationError getError(){
        return this.error;
    }

    public void setError(ValidationError e){
        this.error = e;
    }

    @Override
    public String getId() {
        return this.id;
    }

    /**
     * Returns null when config has no "role_id" key.
     */
    public String getRoleId(){
        return this.config.containsKey("role_id")? (String) this.config.get("role_id") : null;
    }

    /**
     * A missing key gives false; a present key must hold a non-null Boolean, or unboxing throws.
     */
    public boolean isUserSelector(){
        return this.config.containsKey("is_user_selector")? (Boolean) this.config.get("is_user_selector") : false;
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

    public String getListId() {
        return this.listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public Map<String, Object> getConfig() {
        return this.config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getCollectionId() {
        return this.collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    /** To-one relationship, resolved on first access. */
    public Collection getCollection() {
        // The load goes through CollectionDao.load with collectionId; the result and its key are
        // then stored together under the entity lock so another thread sees a matching pair.
        String __key = this.collectionId;
        if (collection__resolvedKey == null || collection__resolvedKey != __key) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CollectionDao targetDao = daoSession.getCollectionDao();
            Collection collectionNew = targetDao.load(__key);
            synchronized (this) {
                collection = collectionNew;
            	collection__resolvedKey = __key;
            }
        }
        return collection;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setCollection(Collection collection) {
        synchronized (this) {
            this.collection = collection;
            // Setting a collection also rewrites collectionId and marks it resolved, so
            // getCollection returns this object without a database load; null clears both.
            collectionId = collection == null ? null : collection.getId();
            collection__resolvedKey = collectionId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only by __setDaoSession, so an entity built with new and never attached
        // throws here, as do refresh and update below.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    public boolean getRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getDataPartType() {
        return dataPartType;
    }

    public void setDataPartType(String dataPartType) {
        this.dataPartType = dataPartType;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<DataPart> getListDataParts() {
        // The list is queried once and then cached; the second null check inside the lock keeps
        // the first stored list when two threads load at once. resetListDataParts forces a new
        // query.
        if (listDataParts == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DataPartDao targetDao = daoSession.getDataPartDao();
            List<DataPart> listDataPartsNew = targetDao._queryDataPart_ListDataParts(id);
            synchronized (this) {
                if (listDataParts == null) {
                    listDataParts = listDataPartsNew;
                }
            }
        }
        return listDataParts;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetListDataParts() {
        listDataParts = null;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Detaching with null also drops myDao, so the active-entity methods throw again until the
        // entity is reattached.
        myDao = daoSession != null ? daoSession.getDataPartDao() : null;
    }

    public Boolean validateDatapartListFields() {
        return true;
    }
}
