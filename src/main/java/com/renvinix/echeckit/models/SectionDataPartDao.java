/*
 * Maps SectionDataPart objects to the SECTION_DATA_PART table, where each row holds a section id,
 * a data part id, a position and an editable flag. bindValues and readEntity translate between
 * fields and columns and keep the boolean as 0 or 1. Entities loaded or inserted here receive the
 * DaoSession, which lets their getDataPart load the linked DataPart.
 * _querySection_SectionDataParts lists the rows for one section id, using a query built once and
 * then reused.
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
 * DAO for table "SECTION_DATA_PART".
 */
public class SectionDataPartDao extends AbstractDao<SectionDataPart, String> {

    public static final String TABLENAME = "SECTION_DATA_PART";

    /**
     * Properties of entity SectionDataPart.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n maps to statement index n + 1 and cursor offset + n. For example, Editable has
         * ordinal 4, so it is bound at index 5 and read from offset + 4.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property SectionId = new Property(1, String.class, "sectionId", false, "SECTION_ID");
        public final static Property DataPartId = new Property(2, String.class, "dataPartId", false, "DATA_PART_ID");
        public final static Property Position = new Property(3, int.class, "position", false, "POSITION");
        public final static Property Editable = new Property(4, boolean.class, "editable", false, "EDITABLE");
    }

    /**
     * Null when the one-argument constructor is used; attached entities then get a null session,
     * and their getDataPart throws DaoException.
     */
    private DaoSession daoSession;

    /**
     * Built on the first call to _querySection_SectionDataParts and reused after that; it is
     * created while holding this DAO's monitor.
     */
    private Query<SectionDataPart> section_SectionDataPartsQuery;

    public SectionDataPartDao(DaoConfig config) {
        super(config);
    }

    public SectionDataPartDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // POSITION and EDITABLE are NOT NULL to match the primitive fields, while the two id
        // columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"SECTION_DATA_PART\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"SECTION_ID\" TEXT," + // 1: sectionId
                "\"DATA_PART_ID\" TEXT," + // 2: dataPartId
                "\"POSITION\" INTEGER NOT NULL ," + // 3: position
                "\"EDITABLE\" INTEGER NOT NULL );"); // 4: editable
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SECTION_DATA_PART\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SectionDataPart entity) {
        // Clearing first keeps strings bound for an earlier entity out of the slots skipped below,
        // so a null id field is stored as NULL.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String sectionId = entity.getSectionId();
        if (sectionId != null) {
            stmt.bindString(2, sectionId);
        }
 
        String dataPartId = entity.getDataPartId();
        if (dataPartId != null) {
            stmt.bindString(3, dataPartId);
        }
        // Both primitives are always bound, with the flag stored as 1 for true and 0 for false.
        stmt.bindLong(4, entity.getPosition());
        stmt.bindLong(5, entity.getEditable() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SectionDataPart entity) {
        // Binds the same indexes as the DatabaseStatement overload, for Android's native
        // statement; the two must stay in step.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String sectionId = entity.getSectionId();
        if (sectionId != null) {
            stmt.bindString(2, sectionId);
        }
 
        String dataPartId = entity.getDataPartId();
        if (dataPartId != null) {
            stmt.bindString(3, dataPartId);
        }
        stmt.bindLong(4, entity.getPosition());
        stmt.bindLong(5, entity.getEditable() ? 1L: 0L);
    }

    @Override
    protected final void attachEntity(SectionDataPart entity) {
        // The base class attach runs first, then the session is handed over so that getDataPart
        // works on this instance.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public SectionDataPart readEntity(Cursor cursor, int offset) {
        // Editable is read as a short, and any non-zero value counts as true: a stored 1 or 2
        // gives true and 0 gives false. Position and editable need no null check because their
        // columns are NOT NULL.
        SectionDataPart entity = new SectionDataPart( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // sectionId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // dataPartId
            cursor.getInt(offset + 3), // position
            cursor.getShort(offset + 4) != 0 // editable
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SectionDataPart entity, int offset) {
        // Refreshes an existing instance field by field, following the same rules as the
        // constructing overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setSectionId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDataPartId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPosition(cursor.getInt(offset + 3));
        entity.setEditable(cursor.getShort(offset + 4) != 0);
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(SectionDataPart entity, long rowId) {
        // The id is caller-supplied, so the rowId from SQLite is ignored.
        return entity.getId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(SectionDataPart entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SectionDataPart entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "sectionDataParts" to-many relationship of Section. */
    public List<SectionDataPart> _querySection_SectionDataParts(String sectionId) {
        // The lock keeps two threads from building the shared query at the same time.
        synchronized (this) {
            if (section_SectionDataPartsQuery == null) {
                QueryBuilder<SectionDataPart> queryBuilder = queryBuilder();
                // eq(null) creates a placeholder condition on SECTION_ID; its value is set on each
                // call as parameter 0.
                queryBuilder.where(Properties.SectionId.eq(null));
                section_SectionDataPartsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so setting the parameter
        // does not disturb a call running on another thread.
        Query<SectionDataPart> query = section_SectionDataPartsQuery.forCurrentThread();
        query.setParameter(0, sectionId);
        // No ordering is set, so rows come back in the order SQLite returns them; a section with
        // no matching rows gives an empty list.
        return query.list();
    }

}
