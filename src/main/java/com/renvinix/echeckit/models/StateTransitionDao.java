/*
 * Maps StateTransition objects to rows of the STATE_TRANSITION table, which has four text columns
 * (id, name, previous state id and next state id) with the id as primary key. Writes bind an
 * entity's fields into a statement through bindValues. Reads build or refill an entity from a
 * cursor through readEntity. Both depend on one column order, the one given in Properties. Two
 * queries are built on first use, kept in fields and guarded by the DAO's own lock; they list the
 * transitions whose previous or next state id equals a given id.
 */
package com.renvinix.echeckit.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "STATE_TRANSITION".
 */
public class StateTransitionDao extends AbstractDao<StateTransition, String> {

    public static final String TABLENAME = "STATE_TRANSITION";

    /**
     * Properties of entity StateTransition.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the column's position. It is the cursor offset used by
         * readEntity and, plus one, the bind index used by bindValues, so Id is offset 0 and bind
         * index 1.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property PreviousStateId = new Property(2, String.class, "previousStateId", false, "PREVIOUS_STATE_ID");
        public final static Property NextStateId = new Property(3, String.class, "nextStateId", false, "NEXT_STATE_ID");
    }

    /**
     * Stays null when the one-argument constructor is used; attachEntity passes it on either way.
     */
    private DaoSession daoSession;

    /**
     * Null until a _query method below first builds it; after that the built query is reused.
     */
    private Query<StateTransition> state_OutgoingTransitionsQuery;
    private Query<StateTransition> state_IncomingTransitionsQuery;

    public StateTransitionDao(DaoConfig config) {
        super(config);
    }

    public StateTransitionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "STATE_TRANSITION"
        // (...), so calling it on an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"STATE_TRANSITION\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"PREVIOUS_STATE_ID\" TEXT," + // 2: previousStateId
                "\"NEXT_STATE_ID\" TEXT);"); // 3: nextStateId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STATE_TRANSITION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, StateTransition entity) {
        // The statement may still hold values from an earlier entity, so old bindings are cleared
        // first. A null field is then left unbound and is stored as SQL NULL.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String previousStateId = entity.getPreviousStateId();
        if (previousStateId != null) {
            stmt.bindString(3, previousStateId);
        }
 
        String nextStateId = entity.getNextStateId();
        if (nextStateId != null) {
            stmt.bindString(4, nextStateId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, StateTransition entity) {
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String previousStateId = entity.getPreviousStateId();
        if (previousStateId != null) {
            stmt.bindString(3, previousStateId);
        }
 
        String nextStateId = entity.getNextStateId();
        if (nextStateId != null) {
            stmt.bindString(4, nextStateId);
        }
    }

    @Override
    protected final void attachEntity(StateTransition entity) {
        super.attachEntity(entity);
        // After the base class has attached the entity, the entity receives this DAO's session,
        // which is null if the DAO was built without one.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns. The offset lets those columns start later
        // in a wider cursor; for example, offset 2 reads the id from column 2.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public StateTransition readEntity(Cursor cursor, int offset) {
        StateTransition entity = new StateTransition( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // previousStateId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // nextStateId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, StateTransition entity, int offset) {
        // Refills an existing object in place, using the same column order as the constructor path
        // above; each NULL column gives a null field.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPreviousStateId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNextStateId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final String updateKeyAfterInsert(StateTransition entity, long rowId) {
        // The key is the text ID column, not SQLite's row id, so the insert's rowId is ignored and
        // the entity keeps its own id.
        return entity.getId();
    }

    @Override
    public String getKey(StateTransition entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(StateTransition entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets existing entity objects be refreshed in place through the three-argument
        // readEntity.
        return true;
    }

    /** Internal query to resolve the "outgoingTransitions" to-many relationship of State. */
    public List<StateTransition> _queryState_OutgoingTransitions(String previousStateId) {
        // The query is built at most once: the check and the assignment both run under the DAO's
        // lock, so two threads cannot both build and store it.
        synchronized (this) {
            if (state_OutgoingTransitionsQuery == null) {
                QueryBuilder<StateTransition> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.PreviousStateId.eq(null));
                state_OutgoingTransitionsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the shared query, so setting
        // parameter 0 here does not change the value another thread is using. Passing a state id
        // returns every transition whose PREVIOUS_STATE_ID equals it.
        Query<StateTransition> query = state_OutgoingTransitionsQuery.forCurrentThread();
        query.setParameter(0, previousStateId);
        return query.list();
    }

    /** Internal query to resolve the "incomingTransitions" to-many relationship of State. */
    public List<StateTransition> _queryState_IncomingTransitions(String nextStateId) {
        // Same locked build on first use as the outgoing query, but matching on NEXT_STATE_ID.
        synchronized (this) {
            if (state_IncomingTransitionsQuery == null) {
                QueryBuilder<StateTransition> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.NextStateId.eq(null));
                state_IncomingTransitionsQuery = queryBuilder.build();
            }
        }
        Query<StateTransition> query = state_IncomingTransitionsQuery.forCurrentThread();
        query.setParameter(0, nextStateId);
        return query.list();
    }

}
