/*
 * Maps DataPart entities to the DATA_PART table and serves two ordered lookups for relations. One
 * finds data parts that share a list id. The other finds data parts linked to a section through
 * the SECTION_DATA_PART join table. Scalar fields bind directly, the required flag is stored as 1
 * or 0, and the config map passes through MapConverter as JSON text in both directions. Each
 * lookup compiles its query once, caches it, and then runs a per-thread copy with the id as
 * parameter 0.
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
 * DAO for table "DATA_PART".
 * A data part's config is stored as JSON text through MapConverter.
 */
public class DataPartDao extends AbstractDao<DataPart, String> {

    public static final String TABLENAME = "DATA_PART";

    /**
     * Properties of entity DataPart.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property ListId = new Property(2, String.class, "listId", false, "LIST_ID");
        public final static Property CollectionId = new Property(3, String.class, "collectionId", false, "COLLECTION_ID");
        public final static Property DataPartType = new Property(4, String.class, "dataPartType", false, "DATA_PART_TYPE");
        public final static Property Required = new Property(5, boolean.class, "required", false, "REQUIRED");
        public final static Property Position = new Property(6, int.class, "position", false, "POSITION");
        /**
         * Declared as String because the column holds the converter's JSON text, while the entity
         * field is a map.
         */
        public final static Property Config = new Property(7, String.class, "config", false, "CONFIG");
    }

    /**
     * One converter instance serves both bindValues overloads and both readEntity overloads, so
     * writes and reads share one JSON format.
     */
    private final com.renvinix.echeckit.converters.MapConverter configConverter = new com.renvinix.echeckit.converters.MapConverter();

    /**
     * Stays null when the DAO is built with the config-only constructor, and attachEntity then
     * passes null to entities.
     */
    private DaoSession daoSession;

    /**
     * Both query templates are built lazily on first use and then reused.
     */
    private Query<DataPart> dataPart_ListDataPartsQuery;
    private Query<DataPart> section_DataPartsQuery;

    public DataPartDao(DaoConfig config) {
        super(config);
    }

    public DataPartDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // REQUIRED and POSITION are NOT NULL and always bound from primitives. CONFIG holds the
        // config map as JSON text.
        db.execSQL("CREATE TABLE " + constraint + "\"DATA_PART\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"LIST_ID\" TEXT," + // 2: listId
                "\"COLLECTION_ID\" TEXT," + // 3: collectionId
                "\"DATA_PART_TYPE\" TEXT," + // 4: dataPartType
                "\"REQUIRED\" INTEGER NOT NULL ," + // 5: required
                "\"POSITION\" INTEGER NOT NULL ," + // 6: position
                "\"CONFIG\" TEXT);"); // 7: config
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DATA_PART\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DataPart entity) {
        // Clearing first leaves null fields as NULL instead of values from the previous entity.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String listId = entity.getListId();
        if (listId != null) {
            stmt.bindString(3, listId);
        }
 
        String collectionId = entity.getCollectionId();
        if (collectionId != null) {
            stmt.bindString(4, collectionId);
        }
 
        String dataPartType = entity.getDataPartType();
        if (dataPartType != null) {
            stmt.bindString(5, dataPartType);
        }
        // Both primitives always get a value, so indices 6 and 7 are never NULL.
        stmt.bindLong(6, entity.getRequired() ? 1L: 0L);
        stmt.bindLong(7, entity.getPosition());
 
        // A null config leaves CONFIG NULL. Otherwise the map is serialized to JSON through the
        // converter.
        java.util.Map<String,Object> config = entity.getConfig();
        if (config != null) {
            stmt.bindString(8, configConverter.convertToDatabaseValue(config));
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DataPart entity) {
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
 
        String listId = entity.getListId();
        if (listId != null) {
            stmt.bindString(3, listId);
        }
 
        String collectionId = entity.getCollectionId();
        if (collectionId != null) {
            stmt.bindString(4, collectionId);
        }
 
        String dataPartType = entity.getDataPartType();
        if (dataPartType != null) {
            stmt.bindString(5, dataPartType);
        }
        stmt.bindLong(6, entity.getRequired() ? 1L: 0L);
        stmt.bindLong(7, entity.getPosition());
 
        java.util.Map<String,Object> config = entity.getConfig();
        if (config != null) {
            stmt.bindString(8, configConverter.convertToDatabaseValue(config));
        }
    }

    @Override
    protected final void attachEntity(DataPart entity) {
        // Runs the base hook, then gives the entity this DAO's session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The id column opens the entity's block, and a NULL column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public DataPart readEntity(Cursor cursor, int offset) {
        // Config is parsed only when the column is not NULL, so a stored NULL reads back as a null
        // map without going through Gson.
        DataPart entity = new DataPart( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // listId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // collectionId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // dataPartType
            cursor.getShort(offset + 5) != 0, // required
            cursor.getInt(offset + 6), // position
            cursor.isNull(offset + 7) ? null : configConverter.convertToEntityProperty(cursor.getString(offset + 7)) // config
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DataPart entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setListId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCollectionId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDataPartType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // Any non-zero stored value reads as required.
        entity.setRequired(cursor.getShort(offset + 5) != 0);
        entity.setPosition(cursor.getInt(offset + 6));
        // Uses the same NULL guard as the constructor path, so an in-place refresh also yields a
        // null map for a NULL column.
        entity.setConfig(cursor.isNull(offset + 7) ? null : configConverter.convertToEntityProperty(cursor.getString(offset + 7)));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(DataPart entity, long rowId) {
        // The row id is ignored and the entity's string id remains the key.
        return entity.getId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(DataPart entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DataPart entity) {
        // Expects a non-null entity, and a null id means no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "listDataParts" to-many relationship of DataPart, ordered by position. */
    public List<DataPart> _queryDataPart_ListDataParts(String listId) {
        // Synchronizing ensures the template is built only once even when threads race on the
        // first call.
        synchronized (this) {
            if (dataPart_ListDataPartsQuery == null) {
                QueryBuilder<DataPart> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0, and each call sets the real list id.
                queryBuilder.where(Properties.ListId.eq(null));
                // T is greenDAO's alias for DATA_PART, so results come in ascending POSITION, and
                // equal positions have no defined order.
                queryBuilder.orderRaw("T.\"POSITION\" ASC");
                dataPart_ListDataPartsQuery = queryBuilder.build();
            }
        }
        // The per-thread copy keeps one thread's parameter from affecting a query running on
        // another thread.
        Query<DataPart> query = dataPart_ListDataPartsQuery.forCurrentThread();
        query.setParameter(0, listId);
        return query.list();
    }

    /** Internal query to resolve the "dataParts" to-many relationship of Section, through SECTION_DATA_PART and in its order. */
    public List<DataPart> _querySection_DataParts(String sectionId) {
        synchronized (this) {
            if (section_DataPartsQuery == null) {
                QueryBuilder<DataPart> queryBuilder = queryBuilder();
                // Joins SECTION_DATA_PART rows whose DataPartId equals this table's key and
                // filters them on SectionId. The first call's sectionId is only the initial value,
                // and setParameter replaces it on every call.
                queryBuilder.join(SectionDataPart.class, SectionDataPartDao.Properties.DataPartId)
                    .where(SectionDataPartDao.Properties.SectionId.eq(sectionId));
                // J1 is the alias of the first join, so the order follows the link row's POSITION,
                // not DATA_PART's own POSITION.
                queryBuilder.orderRaw("J1.\"POSITION\" ASC");
                section_DataPartsQuery = queryBuilder.build();
            }
        }
        Query<DataPart> query = section_DataPartsQuery.forCurrentThread();
        // Parameter 0 is the join's SectionId condition, which is the only parameter in this
        // query.
        query.setParameter(0, sectionId);
        return query.list();
    }

}
