package com.renvinix.echeckit.models;

import android.os.Handler;

import com.renvinix.echeckit.utils.DaoHelper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moe.banana.jsonapi2.IgnoreField;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Property;
import org.greenrobot.greendao.annotation.ToMany;
import org.json.JSONObject;

import timber.log.Timber;

@JsonApi(type = "reports")
@Entity
public class Report extends Resource {

    @Json(name = "created_at")
    private Date createdAt;

    @IgnoreField
    private State state;

    @Json(name = "dynamic_attributes")
    private Map<String, Object> dynamicAttributes;

    @Json(name = "assigned_user_id")
    private String assignedUserId;

    @Json(name = "creator_id")
    private String creatorId;

    @Json(name = "initial_location_attributes")
    private Location location;

    private transient Handler mHandler;

    private transient Runnable mRunnable;

    @Json(name = "final_location_attributes")
    private Location finalLocation;

    @Id
    @IgnoreField
    private String id;

    @Property
    @IgnoreField
    private boolean synced = true;

    @Property
    @IgnoreField
    private boolean isDraft = false;

    @Property
    @IgnoreField
    private boolean modified = false;

    @Property
    @Json(name = "updated_at")
    private Date updatedAt;

    @Property
    @Json(name = "started_at")
    private Date startedAt;

    @Property
    @Json(name = "finished_at")
    private Date finishedAt;

    @Property
    @Json(name = "pdf_uploaded")
    private boolean pdfUploaded;

    @Property
    @Json(name = "pdf")
    private String pdf;

    @Property
    @Json(name = "html")
    private String html;

    private boolean finished;

    @Property
    @IgnoreField
    private boolean isSyncing;

    @Json(name = "images_attributes")
    @ToMany(referencedJoinProperty = "report_id")
    private List<Image> images;

    @Property
    @Json(name = "state_id")
    private String stateId;

    @Property
    @Json(name = "sequential_id")
    private String sequentialId;


    public String getStringAttribute(String dataPartId, String attrName) {

        if (dynamicAttributes.containsKey(dataPartId)) {
            Map<String, Object> mapObj = (Map<String, Object>) dynamicAttributes.get(dataPartId);
            if (mapObj.containsKey(attrName))
                try {
                    return mapObj.get(attrName).toString();
                } catch (Exception e) {
                }
        }
        return "";
    }

    public String getStringValue(String dataPartId) {
        return getStringAttribute(dataPartId, "value");
    }


    public Location getLocation(boolean isInitial) {
        return isInitial ? location : finalLocation;
    }

    public void setLocation(Location location, boolean isInitial) {
        if (isInitial) {
            this.location = location;
        } else {
            this.finalLocation = location;
        }
    }

    public String getStringValueSearcheable(String dataPartId) {
        if (dynamicAttributes.containsKey(dataPartId)) {
            Map<String, Object> mapObj = (Map<String, Object>) dynamicAttributes.get(dataPartId);
            return new JSONObject(mapObj).toString();
        }
        return "";

    }

    public String getStringValueListDatapart(String dataPartId, Map<String, Object> dynamicAttributesList) {
        if (dynamicAttributesList.containsKey(dataPartId)) {
            Map<String, Object> mapObj = (Map<String, Object>) dynamicAttributesList.get(dataPartId);
            if (mapObj.containsKey("value"))
                try {
                    return mapObj.get("value").toString();
                } catch (Exception e) {
                }
        }
        return "";
    }

    public String getStringValueSearcheablelistDatapart(String dataPartId, Map<String, Object> dynamicAttributesList) {
        if (dynamicAttributesList.containsKey(dataPartId)) {
            Map<String, Object> mapObj = (Map<String, Object>) dynamicAttributesList.get(dataPartId);
            return mapObj.toString();
        }
        return "";

    }

    public void saveInTx() {
        DaoHelper.Companion.getSession().getReportDao().saveInTx(this);
    }

    public Long getLongValue(String dataPartId, String field) {
        if (hasDynamicAttribute(dataPartId)) {
            Map<String, Object> hash = (Map<String, Object>) dynamicAttributes.get(dataPartId);
            if (hash.containsKey(field)) {
                if (hash.get(field) instanceof Number) {
                    return ((Number) hash.get(field)).longValue();
                } else
                    return (Long) hash.get(field);

            }
        }
        return null;
    }

    public void saveValueInField(final String dataPartId, final String field, Object value) {
        Map<String, Object> hash = new HashMap<String, Object>();
        if (hasDynamicAttribute(dataPartId)) {
            hash = (Map<String, Object>) dynamicAttributes.get(dataPartId);
        }
        hash.put(field, value);

        this.dynamicAttributes.put(dataPartId, hash);

        if (mHandler == null) {
            mHandler = new Handler();
        }
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        this.modified = true;

        mRunnable = new Runnable() {
            @Override
            public void run() {
                DaoHelper.Companion.getSession().getReportDao().saveInTx(Report.this);
                mRunnable = null;
                Timber.d("Saved report local");
            }
        };

        mHandler.postDelayed(mRunnable, 500);
    }

    public void saveValueInDynamicAttribute(String dataPartId, Object value) {
        saveValueInDynamicAttribute(dataPartId, value, null, false);
    }

    public void saveValueInDynamicAttribute(String dataPartId, Object value, Integer itemId) {
        saveValueInDynamicAttribute(dataPartId, value, itemId, false);
    }

    public boolean hasDynamicAttribute(String dataPartId) {
        return this.dynamicAttributes.containsKey(dataPartId);
    }

    public void saveValueInDynamicAttribute(String dataPartId, Object value, Integer itemId, Boolean searchableHasOther) {
        Map<String, Object> hash = new HashMap<String, Object>();

        hash.put("value", value);
        if (itemId != null) {
            if (searchableHasOther) {
                hash.put("is_other", searchableHasOther);
            } else {
                hash.put("id", itemId);
            }
        }

        this.dynamicAttributes.put(dataPartId, hash);

        if (mHandler == null) {
            mHandler = new Handler();
        }
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        this.modified = true;

        mRunnable = new Runnable() {
            @Override
            public void run() {
                DaoHelper.Companion.getSession().getReportDao().saveInTx(Report.this);
                mRunnable = null;
                Timber.d("Saved report local");
            }
        };

        mHandler.postDelayed(mRunnable, 500);
    }

    public void saveValueInDynamicAttributeSearchable(String dataPartId, Object value) {


        this.dynamicAttributes.put(dataPartId, value);

        this.modified = true;

        DaoHelper.Companion.getSession().getReportDao().saveInTx(this);
        Timber.d("Saved report local");
    }

    public void saveValueInDynamicAttributeDataparList(String dataPartId, Object data) {

        if (dynamicAttributes.containsKey(dataPartId)) {
            ArrayList<HashMap<String, Object>> entries = (ArrayList<HashMap<String, Object>>) dynamicAttributes.get(dataPartId);
            System.out.print(entries.toString());
            entries.add((HashMap<String, Object>) data);
        } else {
            ArrayList<HashMap<String, Object>> entries = new ArrayList<>();
            entries.add((HashMap<String, Object>) data);
            this.dynamicAttributes.put(dataPartId, entries);
        }

        this.modified = true;


        DaoHelper.Companion.getSession().getReportDao().saveInTx(this);
        Timber.d("Saved report local");
    }

    public void validate(List<ValidationError> errors, List<DataPart> dataParts) {
        if (hasErrorDatapartFields(dataParts)) {
            errors.add(new ValidationError("Data parts", "Revisar campos con error"));
        }

    }

    public Boolean hasErrorDatapartFields(List<DataPart> dataParts) {
        return hasErrorDatapartFields(dataParts, null);
    }

    public Boolean hasErrorDatapartFields(List<DataPart> dataParts, HashMap<String, Object> dynamicAttributesList) {
        Boolean hasError = false;

        for (DataPart datapart : dataParts) {
            datapart.setError(null);
            if (datapart.getDataPartType().equals("label"))
                continue;
            if (datapart.getDataPartType().equals("list")) {
                continue;
            }
            if (dynamicAttributesList != null) {
                if (!dynamicAttributesList.containsKey(datapart.getId())) {
                    if (datapart.getDataPartType().equals("switch")) {
                        HashMap<String, Object> hash = new HashMap<>();
                        hash.put("value", false);
                        dynamicAttributesList.put(datapart.getId(), hash);
                    } else {

                        if (datapart.getRequired()) {
                            datapart.setError(new ValidationError(datapart.getName(),"Campo obligatorio"));
                            hasError = true;
                        }
                    }
                } else {
                    Map<String, Object> value = (Map<String, Object>) dynamicAttributesList.get(datapart.getId());

                    if (datapart.getRequired() && value.containsValue("")) {
                        datapart.setError(new ValidationError(datapart.getName(),"Campo obligatorio"));
                        hasError = true;
                    }
                }
            } else {
                if (!dynamicAttributes.containsKey(datapart.getId())) {
                    if (datapart.getDataPartType().equals("switch")) {
                        this.saveValueInDynamicAttribute(datapart.getId(), false);
                    } else {

                        if (datapart.getRequired()) {
                            datapart.setError(new ValidationError(datapart.getName(),"Campo obligatorio"));
                            hasError = true;
                        }
                    }
                } else {
                    Map<String, Object> value = (Map<String, Object>) dynamicAttributes.get(datapart.getId());

                    if (datapart.getRequired() && value.containsValue("")) {
                        datapart.setError(new ValidationError(datapart.getName(),"Campo obligatorio"));
                        hasError = true;
                    } else {
                        hasError = datapart.validate(value) || hasError;
                    }
                }
            }
        }
        return hasError;
    }


    public static class Location {
        @Expose
        public double latitude;

        @Expose
        public double longitude;

        @Expose
        public String address;

        @Expose
        @SerializedName("timestamp")
        @Json(name = "timestamp")
        public long time;

        @Expose
        public double altitude;

        @Expose
        public float accuracy;

        @Expose
        public String provider;

        @Expose
        public String commune;

        @Expose
        public String region;

        @Expose
        public String reference;

        public boolean isNew() {
            return latitude == 0.0 && longitude == 0.0;
        }
    }

    public Report() {

    }

    public Report(Location location, Location finalLocation, String id, Date createdAt, Date updatedAt, Date startedAt, Date finishedAt, boolean pdfUploaded, String pdf, String html, boolean finished, boolean synced, boolean isDraft, boolean modified, boolean isSyncing, String stateId, String assignedUserId, String creatorId, Map<String, Object> dynamicAttributes, String sequentialId) {
        this.location = location;
        this.finalLocation = finalLocation;
        this.id = id;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.startedAt = startedAt;
        this.finishedAt = finishedAt;
        this.pdfUploaded = pdfUploaded;
        this.pdf = pdf;
        this.html = html;
        this.finished = finished;
        this.synced = synced;
        this.isDraft = isDraft;
        this.modified = modified;
        this.isSyncing = isSyncing;
        this.stateId = stateId;
        this.assignedUserId = assignedUserId;
        this.creatorId = creatorId;
        this.dynamicAttributes = dynamicAttributes;
        this.sequentialId = sequentialId;
    }

    public Report withSynced(boolean synced) {
        this.synced = synced;
        return this;
    }

    public Report withIsDraft(boolean isDraft) {
        this.isDraft = isDraft;
        return this;
    }

    public Report withId(String id) {
        this.setId(id);
        return this;
    }

    public String getHtml() {
        return html;
    }

    public boolean isPdfUploaded() {
        return pdfUploaded;
    }

    public String getPdf() {
        return pdf;
    }

    public boolean getPdfUploaded() {
        return pdfUploaded;
    }

    public void setPdfUploaded(boolean pdfUploaded) {
        this.pdfUploaded = pdfUploaded;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public boolean getSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean getIsDraft() {
        return isDraft;
    }

    public void setIsDraft(boolean isDraft) {
        this.isDraft = isDraft;
    }

    public String getStateId() {
        return stateId;
    }

    public void setStateId(String stateId) {
        this.stateId = stateId;
    }

    public String getSequentialId() {
        return sequentialId;
    }

    public void setSequentialId(String sequentialId) {
        this.sequentialId = sequentialId;
    }


    @Generated(hash = 2079319634)
    public State getState() {
        String __key = this.stateId;
        if (state__resolvedKey == null || state__resolvedKey != __key) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StateDao targetDao = daoSession.getStateDao();
            State stateNew = targetDao.load(__key);
            synchronized (this) {
                state = stateNew;
                state__resolvedKey = __key;
            }
        }
        return state;
    }

    public void setState(State state) {
        synchronized (this) {
            this.state = state;
            stateId = (state == null) ? null : state.getId();
            state__resolvedKey = stateId;
        }
    }

    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Map<String, Object> getDynamicAttributes() {
        return this.dynamicAttributes;
    }

    public void setDynamicAttributes(Map<String, Object> dynamicAttributes) {
        this.dynamicAttributes = dynamicAttributes;
    }

    public String getAssignedUserId() {
        return this.assignedUserId;
    }

    public void setAssignedUserId(String assignedUserId) {
        this.assignedUserId = assignedUserId;
    }

    public String getCreatorId() {
        return this.creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    public Location getLocation() {
        return this.location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean getFinished() {
        return this.finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean getModified() {
        return this.modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public int getNumPendingImages() {
        int numPending = 0;
        for (Image image : this.getImages()) {
            if (!image.getUploaded()) {
                numPending++;
            }
        }
        return numPending;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !getClass().equals(o.getClass())) {
            return false;
        }
        Report other = (Report) o;
        if (updatedAt == null) {
            return this.id.equals(other.id) && other.updatedAt == null;
        }
        return this.id.equals(other.id) && this.updatedAt.equals(other.updatedAt);
    }

    @Generated(hash = 2100353386)
    private transient DaoSession daoSession;
    @Generated(hash = 1849548370)
    private transient ReportDao myDao;
    @Generated(hash = 486906852)
    private transient String state__resolvedKey;

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getReportDao() : null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    @Generated(hash = 1349039731)
    public List<Image> getImages() {
        if (images == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ImageDao targetDao = daoSession.getImageDao();
            List<Image> imagesNew = targetDao._queryReport_Images(id);
            synchronized (this) {
                if (images == null) {
                    images = imagesNew;
                }
            }
        }
        return images;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    @Generated(hash = 1207234818)
    public synchronized void resetImages() {
        images = null;
    }

    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Location getFinalLocation() {
        return finalLocation;
    }

    public void setFinalLocation(Location finalLocation) {
        this.finalLocation = finalLocation;
    }

    public boolean getIsSyncing() {
        return this.isSyncing;
    }

    public void setIsSyncing(boolean isSyncing) {
        this.isSyncing = isSyncing;
    }

    public Date getStartedAt() {
        return this.startedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public Date getFinishedAt() {
        return this.finishedAt;
    }

    public void setFinishedAt(Date finishedAt) {
        this.finishedAt = finishedAt;
    }
}
