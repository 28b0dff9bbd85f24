/*
 * Serves as the JSON:API "states" resource, whose name, color, three flags and report type id come
 * from the JSON, and as a greenDAO entity. Sections and transitions are not in the JSON. Instead,
 * each of the three list getters queries the database through the DaoSession on its first call and
 * keeps the result. The session arrives only through __setDaoSession, so until it is set those
 * getters throw DaoException.
 */
package com.renvinix.echeckit.models;

import com.squareup.moshi.Json;

import java.util.List;

import moe.banana.jsonapi2.IgnoreField;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * JSON:API resource of type "states" and greenDAO entity: a step of a report type, with its
 * sections and the transitions leading out of it and into it.
 */
@JsonApi(type = "states")
@Entity
public class State extends Resource {

    @Id
    @IgnoreField
    private String id;

    @Json(name = "name")
    private String name;

    @Json(name = "color")
    private String color;

    @Json(name = "editable")
    private boolean editable;

    @Json(name = "show_pdf")
    private boolean showPdf;

    @Json(name = "undoable")
    private boolean undoable;

    @Json(name = "report_type_id")
    private String reportTypeId;

    /**
     * Null until getSections first runs; it is filled from the SECTION table, not from the JSON.
     */
    @IgnoreField
    private List<Section> sections;

    /**
     * Null until getOutgoingTransitions first runs; incomingTransitions below works the same way
     * through getIncomingTransitions.
     */
    @IgnoreField
    private List<StateTransition> outgoingTransitions;

    @IgnoreField
    private List<StateTransition> incomingTransitions;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    public State() {
    }

    /**
     * Takes the stored columns in table order; the relation lists are left null and are loaded on
     * demand.
     */
    public State(String id, String name, String color, boolean editable, boolean showPdf, boolean undoable, String reportTypeId) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.editable = editable;
        this.showPdf = showPdf;
        this.undoable = undoable;
        this.reportTypeId = reportTypeId;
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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean getEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean getShowPdf() {
        return showPdf;
    }

    public void setShowPdf(boolean showPdf) {
        this.showPdf = showPdf;
    }

    public boolean getUndoable() {
        return undoable;
    }

    public void setUndoable(boolean undoable) {
        this.undoable = undoable;
    }

    public String getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(String reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    /**
     * To-many relationship, resolved on first access: the state's sections by position.
     */
    public List<Section> getSections() {
        // Once a list is stored, every later call returns it, so sections added to the table
        // afterwards do not show up through this instance.
        if (sections == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Matches SECTION.STATE_ID against this state's id and sorts by position ascending, so
            // rows with positions 2, 0 and 1 come back as 0, 1, 2.
            List<Section> sectionsNew = daoSession.getSectionDao().queryBuilder()
                    .where(SectionDao.Properties.StateId.eq(id))
                    .orderAsc(SectionDao.Properties.Position).list();
            // The query runs without the lock, so two threads may both run it. The check under the
            // lock keeps only the first list, and both callers return that stored list.
            synchronized (this) {
                if (sections == null) {
                    sections = sectionsNew;
                }
            }
        }
        return sections;
    }

    /**
     * To-many relationship, resolved on first access: transitions whose previous state is this one.
     */
    public List<StateTransition> getOutgoingTransitions() {
        if (outgoingTransitions == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StateTransitionDao targetDao = daoSession.getStateTransitionDao();
            // Passes this state's id to StateTransitionDao's internal query; as in getSections,
            // the first stored result is the one kept.
            List<StateTransition> outgoingTransitionsNew = targetDao._queryState_OutgoingTransitions(id);
            synchronized (this) {
                if (outgoingTransitions == null) {
                    outgoingTransitions = outgoingTransitionsNew;
                }
            }
        }
        return outgoingTransitions;
    }

    /**
     * To-many relationship, resolved on first access: transitions whose next state is this one.
     */
    public List<StateTransition> getIncomingTransitions() {
        if (incomingTransitions == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StateTransitionDao targetDao = daoSession.getStateTransitionDao();
            List<StateTransition> incomingTransitionsNew = targetDao._queryState_IncomingTransitions(id);
            synchronized (this) {
                if (incomingTransitions == null) {
                    incomingTransitions = incomingTransitionsNew;
                }
            }
        }
        return incomingTransitions;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
