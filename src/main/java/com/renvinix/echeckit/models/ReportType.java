/*
 * Holds per-type report settings: a create flag, the field names and defaults for the title and
 * subtitle, the draft name and color, and the id of an initial State. It is both a greenDAO row in
 * REPORT_TYPE and a JSON:API resource. getInitialState loads that State through StateDao and
 * caches it together with the id it was loaded for. That lookup works only after ReportTypeDao has
 * attached the entity and handed it a DaoSession through __setDaoSession.
 */
package com.renvinix.echeckit.models;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.IgnoreField;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * JSON:API resource of type "report_types" and greenDAO entity: whether reports can be created,
 * which dynamic attributes title and subtitle a report row, the state a new report starts in, and
 * how drafts are shown.
 */
@JsonApi(type = "report_types")
@Entity
public class ReportType extends Resource {

    @Id
    @IgnoreField
    private String id;

    @Json(name = "can_create_reports")
    private boolean canCreateReports;

    @Json(name = "title_field")
    private String titleField;

    @Json(name = "subtitle_field")
    private String subtitleField;

    @Json(name = "default_title")
    private String defaultTitle;

    @Json(name = "default_subtitle")
    private String defaultSubtitle;

    @Json(name = "initial_state_id")
    private String initialStateId;

    @Json(name = "draft_color")
    private String draftColor;

    @Json(name = "draft_name")
    private String draftName;

    /**
     * Cached target of initialStateId. It is not sent as a JSON attribute and has no column of its
     * own.
     */
    @IgnoreField
    private State initialState;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * The initialStateId value that initialState was last loaded for; null means nothing has been
     * loaded yet. transient keeps it out of both the JSON and the table.
     */
    private transient String initialState__resolvedKey;

    public ReportType() {
    }

    /**
     * The parameter order follows the REPORT_TYPE columns, which ReportTypeDao.readEntity relies
     * on.
     */
    public ReportType(String id, boolean canCreateReports, String titleField, String subtitleField, String defaultTitle, String defaultSubtitle, String initialStateId, String draftColor, String draftName) {
        this.id = id;
        this.canCreateReports = canCreateReports;
        this.titleField = titleField;
        this.subtitleField = subtitleField;
        this.defaultTitle = defaultTitle;
        this.defaultSubtitle = defaultSubtitle;
        this.initialStateId = initialStateId;
        this.draftColor = draftColor;
        this.draftName = draftName;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public boolean getCanCreateReports() {
        return canCreateReports;
    }

    public void setCanCreateReports(boolean canCreateReports) {
        this.canCreateReports = canCreateReports;
    }

    public String getTitleField() {
        return titleField;
    }

    public void setTitleField(String titleField) {
        this.titleField = titleField;
    }

    public String getSubtitleField() {
        return subtitleField;
    }

    public void setSubtitleField(String subtitleField) {
        this.subtitleField = subtitleField;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public String getDefaultSubtitle() {
        return defaultSubtitle;
    }

    public void setDefaultSubtitle(String defaultSubtitle) {
        this.defaultSubtitle = defaultSubtitle;
    }

    public String getInitialStateId() {
        return initialStateId;
    }

    public void setInitialStateId(String initialStateId) {
        this.initialStateId = initialStateId;
    }

    public String getDraftColor() {
        return draftColor;
    }

    public void setDraftColor(String draftColor) {
        this.draftColor = draftColor;
    }

    public String getDraftName() {
        return draftName;
    }

    public void setDraftName(String draftName) {
        this.draftName = draftName;
    }

    /** To-one relationship, resolved on first access. */
    public State getInitialState() {
        String __key = this.initialStateId;
        // Reloads when nothing is cached or when the cached key is not the same String object as
        // the current initialStateId. This means that after setInitialStateId with a new value,
        // the next call fetches the new State. With a null initialStateId the cached key stays
        // null, so every call goes back to StateDao.
        if (initialState__resolvedKey == null || initialState__resolvedKey != __key) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                // Reached when the entity was never attached through ReportTypeDao, such as one
                // created with new and not loaded through the DAO.
                throw new DaoException("Entity is detached from DAO context");
            }
            StateDao targetDao = daoSession.getStateDao();
            State initialStateNew = targetDao.load(__key);
            // The loaded State and the key it belongs to are written together under the lock.
            synchronized (this) {
                initialState = initialStateNew;
                initialState__resolvedKey = __key;
            }
        }
        return initialState;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // ReportTypeDao.attachEntity calls this with its own session; until then, getInitialState
        // throws.
        this.daoSession = daoSession;
    }
}
