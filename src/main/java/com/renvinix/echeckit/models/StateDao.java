/*
 * Maps State objects to the seven-column STATE table: Properties ties each field to a column
 * index, bindValues writes a State into a statement, and readEntity builds one from a cursor row.
 * The three booleans (editable, showPdf and undoable) are stored as INTEGER 0 or 1. States loaded
 * or inserted here are handed the DaoSession kept by the two-argument constructor. State's lazy
 * getters need that session to query sections and transitions.
 */
package com.renvinix.echeckit.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "STATE".
 */
public class StateDao extends AbstractDao<State, String> {

    public static final String TABLENAME = "STATE";

    /**
     * Properties of entity State.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n is statement index n + 1 and cursor offset + n. For example, ReportTypeId has
         * ordinal 6, so it is bound at index 7 and read from offset + 6.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Color = new Property(2, String.class, "color", false, "COLOR");
        public final static Property Editable = new Property(3, boolean.class, "editable", false, "EDITABLE");
        public final static Property ShowPdf = new Property(4, boolean.class, "showPdf", false, "SHOW_PDF");
        public final static Property Undoable = new Property(5, boolean.class, "undoable", false, "UNDOABLE");
        public final static Property ReportTypeId = new Property(6, String.class, "reportTypeId", false, "REPORT_TYPE_ID");
    }

    /**
     * Null when the one-argument constructor is used; attachEntity then gives each State a null
     * session.
     */
    private DaoSession daoSession;

    public StateDao(DaoConfig config) {
        super(config);
    }

    public StateDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The three flag columns are NOT NULL to match State's primitive fields, while name, color
        // and report type id accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"STATE\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"COLOR\" TEXT," + // 2: color
                "\"EDITABLE\" INTEGER NOT NULL ," + // 3: editable
                "\"SHOW_PDF\" INTEGER NOT NULL ," + // 4: showPdf
                "\"UNDOABLE\" INTEGER NOT NULL ," + // 5: undoable
                "\"REPORT_TYPE_ID\" TEXT);"); // 6: reportTypeId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STATE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, State entity) {
        // Clearing first keeps values bound for an earlier entity out of the slots skipped below,
        // so null strings are stored as NULL.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(3, color);
        }
 
        // Each flag is always bound, true as 1 and false as 0, since a primitive cannot be null.
        stmt.bindLong(4, entity.getEditable() ? 1L: 0L);
 
        stmt.bindLong(5, entity.getShowPdf() ? 1L: 0L);
 
        stmt.bindLong(6, entity.getUndoable() ? 1L: 0L);
 
        String reportTypeId = entity.getReportTypeId();
        if (reportTypeId != null) {
            stmt.bindString(7, reportTypeId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, State entity) {
        // Mirrors the DatabaseStatement overload for Android's own statement type; both must bind
        // the same values at the same indexes.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(3, color);
        }
 
        stmt.bindLong(4, entity.getEditable() ? 1L: 0L);
 
        stmt.bindLong(5, entity.getShowPdf() ? 1L: 0L);
 
        stmt.bindLong(6, entity.getUndoable() ? 1L: 0L);
 
        String reportTypeId = entity.getReportTypeId();
        if (reportTypeId != null) {
            stmt.bindString(7, reportTypeId);
        }
    }

    @Override
    protected final void attachEntity(State entity) {
        // The base class attach runs first; then the session is set so that getSections,
        // getOutgoingTransitions and getIncomingTransitions can query.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key sits at offset + 0; offset lets this entity's columns start after other columns
        // in a wider row.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public State readEntity(Cursor cursor, int offset) {
        // Flags are read as shorts, and any non-zero stored value becomes true, so 1 gives true
        // and 0 gives false. With offset 4, the id is column 4 and reportTypeId is column 10.
        State entity = new State( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // color
            cursor.getShort(offset + 3) != 0, // editable
            cursor.getShort(offset + 4) != 0, // showPdf
            cursor.getShort(offset + 5) != 0, // undoable
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // reportTypeId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, State entity, int offset) {
        // Overwrites an existing instance in place using the same column mapping; relation lists
        // already cached on it are not touched.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setColor(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEditable(cursor.getShort(offset + 3) != 0);
        entity.setShowPdf(cursor.getShort(offset + 4) != 0);
        entity.setUndoable(cursor.getShort(offset + 5) != 0);
        entity.setReportTypeId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected final String updateKeyAfterInsert(State entity, long rowId) {
        // Keys are caller-supplied strings, so the SQLite rowId is ignored.
        return entity.getId();
    }

    @Override
    public String getKey(State entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(State entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
