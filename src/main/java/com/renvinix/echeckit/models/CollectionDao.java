/*
 * Maps Collection entities to the COLLECTION table for greenDAO, binding the three text fields
 * into statements and reading them back from cursors at a given offset. It keeps the DaoSession
 * and hands it to each entity it attaches. Collection needs that session to load its parent
 * collection and its items lazily. Column order, Properties ordinals and cursor offsets agree: id
 * 0, name 1, parentCollectionId 2.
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
 * DAO for table "COLLECTION".
 */
public class CollectionDao extends AbstractDao<Collection, String> {

    public static final String TABLENAME = "COLLECTION";

    /**
     * Properties of entity Collection.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        /**
         * Holds the key of another row in this same table. Collection.getParentCollection loads
         * that row through this DAO.
         */
        public final static Property ParentCollectionId = new Property(2, String.class, "parentCollectionId", false, "PARENT_COLLECTION_ID");
    }

    /**
     * Stays null when the DAO is built with the config-only constructor. Attached entities then
     * get a null session, and their relation getters throw DaoException.
     */
    private DaoSession daoSession;

    public CollectionDao(DaoConfig config) {
        super(config);
    }

    public CollectionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // All three columns are TEXT and only ID is NOT NULL, so a collection without a parent
        // stores NULL in PARENT_COLLECTION_ID.
        db.execSQL("CREATE TABLE " + constraint + "\"COLLECTION\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"PARENT_COLLECTION_ID\" TEXT);"); // 2: parentCollectionId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COLLECTION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Collection entity) {
        // Clearing first means a null name or parent id is written as NULL instead of being left
        // over from the previous entity.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String parentCollectionId = entity.getParentCollectionId();
        if (parentCollectionId != null) {
            stmt.bindString(3, parentCollectionId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Collection entity) {
        // Must bind exactly like the DatabaseStatement overload above.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String parentCollectionId = entity.getParentCollectionId();
        if (parentCollectionId != null) {
            stmt.bindString(3, parentCollectionId);
        }
    }

    @Override
    protected final void attachEntity(Collection entity) {
        // Runs the base hook, then gives the entity this DAO's session. Without the session,
        // getParentCollection and getItems throw DaoException.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the id column at the start of the block, and a NULL column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Collection readEntity(Cursor cursor, int offset) {
        Collection entity = new Collection( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // parentCollectionId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Collection entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setParentCollectionId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Collection entity, long rowId) {
        // The row id is ignored, so the entity's string id remains the key.
        return entity.getId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(Collection entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Collection entity) {
        // Expects a non-null entity. An entity with a null id counts as having no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
