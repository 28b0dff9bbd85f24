/*
 * Maps CollectionItem entities to the COLLECTION_ITEM table and runs the lookup behind
 * Collection.getItems. Rows are written by binding four text fields and read back by cursor
 * offset, with the string id as the key. The items query is compiled once with a placeholder and
 * cached in a field. Each call then takes a per-thread copy and sets the collection id, so callers
 * pass only the id.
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
 * DAO for table "COLLECTION_ITEM".
 */
public class CollectionItemDao extends AbstractDao<CollectionItem, String> {

    public static final String TABLENAME = "COLLECTION_ITEM";

    /**
     * Properties of entity CollectionItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property CollectionId = new Property(2, String.class, "collectionId", false, "COLLECTION_ID");
        /**
         * Ordinal 3, so it is bound at index 4 and read at offset + 3.
         */
        public final static Property ParentItemId = new Property(3, String.class, "parentItemId", false, "PARENT_ITEM_ID");
    }

    /**
     * Built on the first _queryCollection_Items call and reused afterwards; building it is guarded
     * by synchronizing on the DAO.
     */
    private Query<CollectionItem> collection_ItemsQuery;

    /**
     * Keeps no session reference, since CollectionItem has no getters that load relations.
     */
    public CollectionItemDao(DaoConfig config) {
        super(config);
    }

    public CollectionItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // COLLECTION_ID and PARENT_ITEM_ID are plain TEXT with no foreign-key constraint. An item
        // can therefore name a collection or parent that is not stored locally.
        db.execSQL("CREATE TABLE " + constraint + "\"COLLECTION_ITEM\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"COLLECTION_ID\" TEXT," + // 2: collectionId
                "\"PARENT_ITEM_ID\" TEXT);"); // 3: parentItemId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COLLECTION_ITEM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CollectionItem entity) {
        // Clearing first keeps a null field from inheriting the value bound for the previous
        // entity.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String collectionId = entity.getCollectionId();
        if (collectionId != null) {
            stmt.bindString(3, collectionId);
        }
 
        String parentItemId = entity.getParentItemId();
        if (parentItemId != null) {
            stmt.bindString(4, parentItemId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CollectionItem entity) {
        // Must stay in step with the DatabaseStatement overload above.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String collectionId = entity.getCollectionId();
        if (collectionId != null) {
            stmt.bindString(3, collectionId);
        }
 
        String parentItemId = entity.getParentItemId();
        if (parentItemId != null) {
            stmt.bindString(4, parentItemId);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The id sits at the start of the entity's column block, and a NULL column gives a null
        // key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public CollectionItem readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's order id, name, collectionId, parentItemId, which
        // matches the column order.
        CollectionItem entity = new CollectionItem( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // collectionId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // parentItemId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CollectionItem entity, int offset) {
        // Refreshes an existing entity in place using the same offsets as the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCollectionId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setParentItemId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(CollectionItem entity, long rowId) {
        // The string id set on the entity is the key, so the SQLite row id is ignored.
        return entity.getId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(CollectionItem entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CollectionItem entity) {
        // Expects a non-null entity, and a null id means no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "items" to-many relationship of Collection. */
    public List<CollectionItem> _queryCollection_Items(String collectionId) {
        // Synchronizing makes threads that race on the first call build only one query.
        synchronized (this) {
            if (collection_ItemsQuery == null) {
                QueryBuilder<CollectionItem> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0. The real collection id is set on each call
                // below.
                queryBuilder.where(Properties.CollectionId.eq(null));
                collection_ItemsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns this thread's own copy, so setting its parameter cannot change
        // a query another thread is running.
        Query<CollectionItem> query = collection_ItemsQuery.forCurrentThread();
        // For example, with the id "c1" the list holds every row whose COLLECTION_ID is "c1", and
        // it is empty when none match.
        query.setParameter(0, collectionId);
        return query.list();
    }

}
