/*
 * Section is both a JSON:API resource of type "sections" and a greenDAO entity. Its `config` map,
 * decoded from JSON, feeds a set of getters that each fall back to a fixed default when their key
 * is missing. `validate` chooses checks by `sectionType`: gallery sections count and inspect the
 * report's images, location sections need a stored report location, and any other type passes its
 * data parts on to `Report.validate`. Data parts are loaded lazily from the database. Because of
 * that, `__setDaoSession` must attach a session before `getDataParts`, `getSectionDataParts`,
 * `delete`, `refresh` or `update` are called; without one they throw `DaoException`.
 */
package com.renvinix.echeckit.models;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import moe.banana.jsonapi2.IgnoreField;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

import org.greenrobot.greendao.DaoException;

@JsonApi(type = "sections")
public class Section extends Resource {
    /**
     * Fallback bounds for `getMinImages` and `getMaxImages`; with a config that has neither key, a
     * gallery is valid with 1 to 10 images.
     */
    private static final int DEFAULT_MIN_IMAGES = 1;
    private static final int DEFAULT_MAX_IMAGES = 10;

    private String id;

    @Json(name = "name")
    private String name;

    @Json(name = "section_type")
    private String sectionType;

    @Json(name = "state_id")
    private String stateId;

    @Json(name = "config")
    private Map<String, Object> config;

    private int position;

    @IgnoreField
    private List<DataPart> dataParts;

    @IgnoreField
    private List<SectionDataPart> sectionDataParts;

    public Section() {
    }

    /**
     * 'config' ATTRIBUTES
     */
    public int getMinImages() {
        // `config` must be non-null here and in every other config getter, since `containsKey` is
        // called on it directly.
        int minImages = DEFAULT_MIN_IMAGES;

        if (this.config.containsKey("min_images")) {
            // Moshi decodes untyped JSON numbers inside a `Map<String, Object>` as `Double`, hence
            // the cast; `intValue` truncates, so 3.0 gives 3 and 2.9 would give 2.
            minImages = ((Double) this.config.get("min_images")).intValue();
        }

        return minImages;
    }

    public int getMaxImages() {
        int maxImages = DEFAULT_MAX_IMAGES;

        if (this.config.containsKey("max_images")) {
            maxImages = ((Double) this.config.get("max_images")).intValue();
        }

        return maxImages;
    }

    public boolean isInitialLocation() {
        // Defaults to true when the key is absent; the value picks which stored location
        // `validate` asks the report for.
        boolean initialLoc = true;

        if (this.config.containsKey("is_initial_location")) {
            initialLoc = (boolean) this.config.get("is_initial_location");
        }

        return initialLoc;
    }

    public boolean hasBottomBar() {
        boolean hasBottomBar = true;

        if (this.config.containsKey("has_bottom_bar")) {
            hasBottomBar = (boolean) this.config.get("has_bottom_bar");
        }

        return hasBottomBar;
    }

    public boolean isEditable() {
        boolean editable = true;

        if (this.config.containsKey("editable")) {
            editable = (boolean) this.config.get("editable");
        }

        return editable;
    }

    public boolean isSelectionEnabled() {
        // Unlike most flags here, this one defaults to false, so a gallery needs no selected image
        // unless the config turns this on.
        boolean selectionEnabled = false;

        if (this.config.containsKey("selection_enabled")) {
            selectionEnabled = (boolean) this.config.get("selection_enabled");
        }

        return selectionEnabled;
    }

    public String getGalleryStateId() {
        // Null when the key is absent; `validate` then takes every image of the report instead of
        // filtering by state.
        String galleryStateId = null;

        if (this.config.containsKey("gallery_state_id")) {
            galleryStateId = (String) this.config.get("gallery_state_id");
        }

        return galleryStateId;
    }

    public boolean isCameraEnabled() {
        boolean cameraEnabled = true;

        if (this.config.containsKey("camera_enabled")) {
            cameraEnabled = (boolean) this.config.get("camera_enabled");
        }

        return cameraEnabled;
    }

    public boolean isGalleryEnabled() {
        boolean galleryEnabled = true;

        if (this.config.containsKey("gallery_enabled")) {
            galleryEnabled = (boolean) this.config.get("gallery_enabled");
        }

        return galleryEnabled;
    }

    public boolean selectionEnabled() {
        // Reads the same key with the same default as `isSelectionEnabled`, so both always return
        // the same value.
        boolean selectionEnabled = false;

        if (this.config.containsKey("selection_enabled")) {
            selectionEnabled = (boolean) this.config.get("selection_enabled");
        }

        return selectionEnabled;
    }

    /**
     * Appends messages to the caller's `errors` list and never clears or throws for failed checks,
     * so several sections can collect into one list.
     */
    public void validate(List<ValidationError> errors, Report report) {
        List<DataPart> reportDataParts;

        Report.Location location;
        List<Image> images;
        Boolean hasImageSelected;
        int numberImages;
        String imagesText;
        // `sectionType` must be non-null, because switching on a null String throws
        // `NullPointerException`.
        switch (this.sectionType) {
            case "gallery": {
                images = new ArrayList<>();
                // Only images whose state id equals the configured gallery state count; for
                // example, with `gallery_state_id` "s2", an image in state "s1" is ignored for
                // selection and counting.
                if (this.getGalleryStateId() != null) {
                    for (Image image : report.getImages()) {
                        if (image.getStateId().equals(this.getGalleryStateId())) {
                            images.add(image);
                        }
                    }
                } else {
                    // Uses the report's own list without copying; it is only read below.
                    images = report.getImages();
                }
                if (this.isSelectionEnabled()) {
                    hasImageSelected = false;
                    for (Image image : images) {
                        // A single selected image is enough, so the loop stops at the first one.
                        if (image.getSelected()) {
                            hasImageSelected = true;
                            break;
                        }
                    }
                    if (!hasImageSelected) {
                        errors.add(new ValidationError("Galería", "Debes seleccionar una imagen en " + this.name));
                    }
                }
                // Only one count error is added, because the max check is an else-branch. Example:
                // min 2 with 1 image gives "Debes obtener al menos 2 imágenes", and min 1 with 0
                // images uses the singular "imagen".
                numberImages = images.size();
                if (this.getMinImages() > numberImages) {
                    imagesText = "imágenes";
                    if (this.getMinImages() == 1) {
                        imagesText = "imagen";
                    }
                    errors.add(new ValidationError("Galería", "Debes obtener al menos " + this.getMinImages() + " " + imagesText));
                } else if (this.getMaxImages() < numberImages) {
                    imagesText = "imágenes";
                    if (this.getMaxImages() == 1) {
                        imagesText = "imagen";
                    }
                    errors.add(new ValidationError("Galería", "Puedes obtener máximo " + this.getMaxImages() + " " + imagesText));
                }
                break;
            }
            case "location":
                // A null location is treated as not saved and adds one map error.
                location = report.getLocation(this.isInitialLocation());
                if (location == null) {
                    errors.add(new ValidationError("Mapa", "Debes guardar tu ubicación en el mapa"));
                }
                break;
            default:
                // Every type other than gallery and location ends up here, so this needs an
                // attached DAO session to load the data parts.
                reportDataParts = this.getDataParts();
                report.validate(errors, reportDataParts);
                break;
        }
    }

    public Section(String id, String name, String sectionType, String stateId, Map<String, Object> config, int position) {
        this.id = id;
        this.name = name;
        this.sectionType = sectionType;
        this.stateId = stateId;
        this.config = config;
        this.position = position;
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

    public String getSectionType() {
        return this.sectionType;
    }

    public void setSectionType(String sectionType) {
        this.sectionType = sectionType;
    }

    public String getStateId() {
        return this.stateId;
    }

    public void setStateId(String stateId) {
        this.stateId = stateId;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<DataPart> getDataParts() {
        // Double-checked loading: the query runs outside the lock, and the result is stored only
        // if no other thread stored one first, so concurrent callers end up sharing the first
        // list.
        if (dataParts == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DataPartDao targetDao = daoSession.getDataPartDao();
            // Rows are matched by this section's `id`, so `id` must be set before the first call.
            List<DataPart> dataPartsNew = targetDao._querySection_DataParts(id);
            synchronized (this) {
                if (dataParts == null) {
                    dataParts = dataPartsNew;
                }
            }
        }
        return dataParts;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetDataParts() {
        // The next `getDataParts` call queries again, which picks up rows changed in the database
        // since the first load.
        dataParts = null;
    }

    /**
     * Delete this object from the database.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Refresh this object from the database.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Update this object in the database.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the entity, which clears `myDao` as well and makes the DAO-backed
        // methods throw again.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getSectionDao() : null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<SectionDataPart> getSectionDataParts() {
        // Same lazy, lock-checked loading as `getDataParts`, keyed by `id`, for the
        // section-to-data-part link rows.
        if (sectionDataParts == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SectionDataPartDao targetDao = daoSession.getSectionDataPartDao();
            List<SectionDataPart> sectionDataPartsNew = targetDao._querySection_SectionDataParts(id);
            synchronized (this) {
                if (sectionDataParts == null) {
                    sectionDataParts = sectionDataPartsNew;
                }
            }
        }
        return sectionDataParts;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetSectionDataParts() {
        sectionDataParts = null;
    }

    public Map<String, Object> getConfig() {
        return this.config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient SectionDao myDao;
}
