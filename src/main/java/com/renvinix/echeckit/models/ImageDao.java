/*
 * Maps Image objects to and from the IMAGE table. createTable lays out eight columns, the two
 * bindValues overloads write an entity into a statement by 1-based position, and the readEntity
 * forms read it back from a cursor starting at a given offset. Column order in the CREATE
 * statement, the Properties ordinals, the bind indexes and the cursor offsets must all agree. The
 * key is the entity's own String id, not a SQLite row id. _queryReport_Images caches one compiled
 * query that lists the images of a report.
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
 * DAO for table "IMAGE".
 */
public class ImageDao extends AbstractDao<Image, String> {

    public static final String TABLENAME = "IMAGE";

    /**
     * Properties of entity Image.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n here is cursor offset n and bind index n+1; for example StateId at ordinal 7
         * is bound at 8. Id is flagged as the primary key.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Path = new Property(1, String.class, "path", false, "PATH");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
        public final static Property Comment = new Property(3, String.class, "comment", false, "COMMENT");
        public final static Property Selected = new Property(4, boolean.class, "selected", false, "SELECTED");
        public final static Property Uploaded = new Property(5, boolean.class, "uploaded", false, "UPLOADED");
        public final static Property ReportId = new Property(6, String.class, "reportId", false, "REPORT_ID");
        public final static Property StateId = new Property(7, String.class, "stateId", false, "STATE_ID");
    }

    /**
     * Built lazily on first use by _queryReport_Images and then shared; its creation is guarded by
     * this DAO's monitor.
     */
    private Query<Image> report_ImagesQuery;

    public ImageDao(DaoConfig config) {
        super(config);
    }

    public ImageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "IMAGE" (...), so
        // an existing table is left as it is.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"IMAGE\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"PATH\" TEXT," + // 1: path
                "\"URL\" TEXT," + // 2: url
                "\"COMMENT\" TEXT," + // 3: comment
                "\"SELECTED\" INTEGER NOT NULL ," + // 4: selected
                "\"UPLOADED\" INTEGER NOT NULL ," + // 5: uploaded
                "\"REPORT_ID\" TEXT," + // 6: reportId
                "\"STATE_ID\" TEXT);"); // 7: stateId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true this gives DROP TABLE IF EXISTS "IMAGE"; with false, SQLite raises an
        // error when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"IMAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Image entity) {
        // The bindings are cleared first because a null field is skipped rather than bound, so it
        // goes in as NULL instead of a value left from an earlier entity.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(4, comment);
        }
        // The two flags are always bound, as 1 or 0, matching their NOT NULL INTEGER columns.
        stmt.bindLong(5, entity.getSelected() ? 1L: 0L);
        stmt.bindLong(6, entity.getUploaded() ? 1L: 0L);
 
        String reportId = entity.getReportId();
        if (reportId != null) {
            stmt.bindString(7, reportId);
        }
 
        String stateId = entity.getStateId();
        if (stateId != null) {
            stmt.bindString(8, stateId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Image entity) {
        // Same bindings as the DatabaseStatement form, but for a raw Android statement; the two
        // overloads must be changed together.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(4, comment);
        }
        stmt.bindLong(5, entity.getSelected() ? 1L: 0L);
        stmt.bindLong(6, entity.getUploaded() ? 1L: 0L);
 
        String reportId = entity.getReportId();
        if (reportId != null) {
            stmt.bindString(7, reportId);
        }
 
        String stateId = entity.getStateId();
        if (stateId != null) {
            stmt.bindString(8, stateId);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Image readEntity(Cursor cursor, int offset) {
        // The arguments follow the constructor's order, which equals the column order; a stored
        // flag of 1 reads back as true and 0 as false.
        Image entity = new Image( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // path
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // comment
            cursor.getShort(offset + 4) != 0, // selected
            cursor.getShort(offset + 5) != 0, // uploaded
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // reportId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // stateId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Image entity, int offset) {
        // Overwrites every field of an existing object from the row, setting a String field to
        // null when its column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setComment(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSelected(cursor.getShort(offset + 4) != 0);
        entity.setUploaded(cursor.getShort(offset + 5) != 0);
        entity.setReportId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setStateId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Image entity, long rowId) {
        // The row id that SQLite assigned is ignored because the primary key is the String id the
        // entity already carries.
        return entity.getId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(Image entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Image entity) {
        // An image whose id is null counts as having no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "images" to-many relationship of Report. */
    public List<Image> _queryReport_Images(String reportId) {
        // The lock lets only one thread build the query. The eq(null) is a placeholder parameter
        // that is replaced on each call below.
        synchronized (this) {
            if (report_ImagesQuery == null) {
                QueryBuilder<Image> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ReportId.eq(null));
                report_ImagesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so setting the parameter
        // does not disturb other threads using the shared query.
        Query<Image> query = report_ImagesQuery.forCurrentThread();
        query.setParameter(0, reportId);
        // Returns the images whose REPORT_ID equals reportId. With a null reportId the SQL
        // comparison is never true, so the list comes back empty.
        return query.list();
    }

}
