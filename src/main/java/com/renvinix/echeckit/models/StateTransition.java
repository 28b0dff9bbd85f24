/*
 * Serves as the JSON:API "state_transitions" resource, carrying a name and the ids of the previous
 * and next states, and as a greenDAO entity. getPreviousState and getNextState each load the
 * referenced State through StateDao on demand and cache it with the id it was loaded for. Both
 * need the DaoSession set through __setDaoSession; without it they throw DaoException.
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
 * JSON:API resource of type "state_transitions" and greenDAO entity: a named move of a report
 * from its previous state to its next state.
 */
@JsonApi(type = "state_transitions")
@Entity
public class StateTransition extends Resource {

    /**
     * Not a JSON attribute; the overridden getId and setId make this field both the resource
     * identifier and the primary key.
     */
    @Id
    @IgnoreField
    private String id;

    @Json(name = "name")
    private String name;

    @Json(name = "previous_state_id")
    private String previousStateId;

    @Json(name = "next_state_id")
    private String nextStateId;

    /**
     * Not in the JSON; getPreviousState fills it from previousStateId, and nextState is filled the
     * same way by getNextState.
     */
    @IgnoreField
    private State previousState;

    @IgnoreField
    private State nextState;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Holds the previousStateId value that previousState was last loaded for, with null meaning
     * nothing has been loaded yet; nextState__resolvedKey plays the same role for nextState.
     */
    private transient String previousState__resolvedKey;

    private transient String nextState__resolvedKey;

    public StateTransition() {
    }

    public StateTransition(String id, String name, String previousStateId, String nextStateId) {
        this.id = id;
        this.name = name;
        this.previousStateId = previousStateId;
        this.nextStateId = nextStateId;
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

    public String getPreviousStateId() {
        return previousStateId;
    }

    public void setPreviousStateId(String previousStateId) {
        this.previousStateId = previousStateId;
    }

    public String getNextStateId() {
        return nextStateId;
    }

    public void setNextStateId(String nextStateId) {
        this.nextStateId = nextStateId;
    }

    /** To-one relationship, resolved on first access. */
    public State getPreviousState() {
        String __key = this.previousStateId;
        if (previousState__resolvedKey == null || previousState__resolvedKey != __key) {
            // The session is read into a local so that the null check and the call below use the
            // same value.
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StateDao targetDao = daoSession.getStateDao();
            State previousStateNew = targetDao.load(__key);
            // The load runs outside the lock, and the loaded state and its key are assigned
            // together inside it.
            synchronized (this) {
                previousState = previousStateNew;
                previousState__resolvedKey = __key;
            }
        }
        return previousState;
    }

    /** To-one relationship, resolved on first access. */
    public State getNextState() {
        String __key = this.nextStateId;
        if (nextState__resolvedKey == null || nextState__resolvedKey != __key) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StateDao targetDao = daoSession.getStateDao();
            // Same steps as getPreviousState, but keyed by nextStateId and cached in nextState.
            State nextStateNew = targetDao.load(__key);
            synchronized (this) {
                nextState = nextStateNew;
                nextState__resolvedKey = __key;
            }
        }
        return nextState;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
