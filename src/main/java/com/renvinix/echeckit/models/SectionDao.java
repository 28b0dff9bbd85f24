/*
 * Maps Section objects to the six-column SECTION table: Properties gives each field its column
 * index, bindValues writes an entity into an insert or update statement, and readEntity rebuilds
 * one from a cursor row. The config map passes through a MapConverter in both directions, turned
 * into a string on write and parsed back on read. Sections loaded or inserted through this DAO are
 * handed the DaoSession kept by the two-argument constructor, through __setDaoSession.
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
 * DAO for table "SECTION".
 * A section's config is stored as JSON text through MapConverter.
 */
public class SectionDao extends AbstractDao<Section, String> {

    public static final String TABLENAME = "SECTION";

    /**
     * Properties of entity Section.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n is bound at statement index n + 1 and read from cursor offset + n. For
         * example, Config has ordinal 4, so it is bound at index 5 and read from offset + 4.
         * Position is a primitive int, which matches its NOT NULL column.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property SectionType = new Property(2, String.class, "sectionType", false, "SECTION_TYPE");
        public final static Property StateId = new Property(3, String.class, "stateId", false, "STATE_ID");
        public final static Property Config = new Property(4, String.class, "config", false, "CONFIG");
        public final static Property Position = new Property(5, int.class, "position", false, "POSITION");
    }

    /**
     * One converter instance per DAO, shared by both bindValues overloads and both readEntity
     * overloads.
     */
    private final com.renvinix.echeckit.converters.MapConverter configConverter = new com.renvinix.echeckit.converters.MapConverter();

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then hands each
     * entity a null session.
     */
    private DaoSession daoSession;

    public SectionDao(DaoConfig config) {
        super(config);
    }

    public SectionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only ID and POSITION are NOT NULL; every other column accepts NULL, which the reading
        // code turns back into a null field.
        db.execSQL("CREATE TABLE " + constraint + "\"SECTION\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"SECTION_TYPE\" TEXT," + // 2: sectionType
                "\"STATE_ID\" TEXT," + // 3: stateId
                "\"CONFIG\" TEXT," + // 4: config
                "\"POSITION\" INTEGER NOT NULL );"); // 5: position
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SECTION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Section entity) {
        // Clearing first keeps values bound for an earlier entity out of the slots skipped below,
        // so a null field is stored as NULL.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String sectionType = entity.getSectionType();
        if (sectionType != null) {
            stmt.bindString(3, sectionType);
        }
 
        String stateId = entity.getStateId();
        if (stateId != null) {
            stmt.bindString(4, stateId);
        }
 
        // A null map leaves slot 5 unbound, so CONFIG is stored as NULL; the converter is called
        // only for a non-null map.
        java.util.Map<String,Object> config = entity.getConfig();
        if (config != null) {
            stmt.bindString(5, configConverter.convertToDatabaseValue(config));
        }
        // Position is always bound, because it is a primitive and its column is NOT NULL.
        stmt.bindLong(6, entity.getPosition());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Section entity) {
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
 
        String sectionType = entity.getSectionType();
        if (sectionType != null) {
            stmt.bindString(3, sectionType);
        }
 
        String stateId = entity.getStateId();
        if (stateId != null) {
            stmt.bindString(4, stateId);
        }
 
        java.util.Map<String,Object> config = entity.getConfig();
        if (config != null) {
            stmt.bindString(5, configConverter.convertToDatabaseValue(config));
        }
        stmt.bindLong(6, entity.getPosition());
    }

    @Override
    protected final void attachEntity(Section entity) {
        // The base class attach runs first, then the entity receives this DAO's session so it can
        // resolve related rows later.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is column offset + 0; a NULL there is read as a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Section readEntity(Cursor cursor, int offset) {
        // Each column is read at offset + ordinal, so with offset 2 the id comes from column 2 and
        // position from column 7. CONFIG is parsed only when it is not NULL, so a NULL column
        // gives a null map without calling the converter. Position is read without a null check
        // because its column is NOT NULL.
        Section entity = new Section( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // sectionType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // stateId
            cursor.isNull(offset + 4) ? null : configConverter.convertToEntityProperty(cursor.getString(offset + 4)), // config
            cursor.getInt(offset + 5) // position
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Section entity, int offset) {
        // Overwrites every field of an existing instance from the same columns, with the same null
        // handling as the constructing overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSectionType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStateId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setConfig(cursor.isNull(offset + 4) ? null : configConverter.convertToEntityProperty(cursor.getString(offset + 4)));
        entity.setPosition(cursor.getInt(offset + 5));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Section entity, long rowId) {
        // The caller-supplied string id is the key, so the SQLite rowId is not used.
        return entity.getId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(Section entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Section entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
