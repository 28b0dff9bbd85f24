/*
 * Maps Report entities to and from the REPORT SQLite table for greenDAO, and adds "deep" queries
 * that also load each report's linked State row. Writes go through bindValues, which turns each
 * field into a numbered statement parameter; reads go through readEntity, which turns cursor
 * columns back into fields. Both use the same fixed order: the property ordinal is the cursor
 * offset, and the bind index is that ordinal plus one. Deep loading builds one cached LEFT JOIN
 * query, reads the Report columns first and the State columns right after them, and needs the
 * DaoSession passed to the second constructor.
 */
package com.renvinix.echeckit.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.internal.SqlUtils;

/**
 * DAO for table "REPORT".
 */
public class ReportDao extends AbstractDao<Report, String> {

    /**
     * Must match the table name used in createTable, dropTable and the FROM clause of
     * getSelectDeep.
     */
    public static final String TABLENAME = "REPORT";

    /**
     * Properties of entity Report.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is both the column offset read in readEntity and one less than the
         * parameter index in bindValues. Reordering a property means changing all three places and
         * the CREATE TABLE column order together.
         */
        public final static Property Location = new Property(0, String.class, "location", false, "LOCATION");
        public final static Property FinalLocation = new Property(1, String.class, "finalLocation", false, "FINAL_LOCATION");
        /**
         * The only primary key; it is a String, so keys come from the entity rather than from the
         * SQLite row id.
         */
        public final static Property Id = new Property(2, String.class, "id", true, "ID");
        public final static Property CreatedAt = new Property(3, java.util.Date.class, "createdAt", false, "CREATED_AT");
        public final static Property UpdatedAt = new Property(4, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property StartedAt = new Property(5, java.util.Date.class, "startedAt", false, "STARTED_AT");
        public final static Property FinishedAt = new Property(6, java.util.Date.class, "finishedAt", false, "FINISHED_AT");
        /**
         * Primitive booleans cannot be null, so their columns are INTEGER NOT NULL and always get
         * a 0 or 1 bound.
         */
        public final static Property PdfUploaded = new Property(7, boolean.class, "pdfUploaded", false, "PDF_UPLOADED");
        public final static Property Pdf = new Property(8, String.class, "pdf", false, "PDF");
        public final static Property Html = new Property(9, String.class, "html", false, "HTML");
        public final static Property Finished = new Property(10, boolean.class, "finished", false, "FINISHED");
        public final static Property Synced = new Property(11, boolean.class, "synced", false, "SYNCED");
        public final static Property IsDraft = new Property(12, boolean.class, "isDraft", false, "IS_DRAFT");
        public final static Property Modified = new Property(13, boolean.class, "modified", false, "MODIFIED");
        public final static Property IsSyncing = new Property(14, boolean.class, "isSyncing", false, "IS_SYNCING");
        public final static Property StateId = new Property(15, String.class, "stateId", false, "STATE_ID");
        public final static Property AssignedUserId = new Property(16, String.class, "assignedUserId", false, "ASSIGNED_USER_ID");
        public final static Property CreatorId = new Property(17, String.class, "creatorId", false, "CREATOR_ID");
        public final static Property DynamicAttributes = new Property(18, String.class, "dynamicAttributes", false, "DYNAMIC_ATTRIBUTES");
        public final static Property SequentialId = new Property(19, String.class, "sequentialId", false, "SEQUENTIAL_ID");
    }

    /**
     * Each converted column has its own converter instance; the two location columns share a
     * converter type but not an instance.
     */
    private final com.renvinix.echeckit.converters.LocationConverter locationConverter = new com.renvinix.echeckit.converters.LocationConverter();
    private final com.renvinix.echeckit.converters.LocationConverter finalLocationConverter = new com.renvinix.echeckit.converters.LocationConverter();
    /**
     * Turns the attribute map into a single TEXT value for DYNAMIC_ATTRIBUTES and back again.
     */
    private final com.renvinix.echeckit.converters.MapConverter dynamicAttributesConverter = new com.renvinix.echeckit.converters.MapConverter();

    /**
     * Stays null when the single-argument constructor is used; attachEntity, getSelectDeep and
     * loadCurrentDeep all read it.
     */
    private DaoSession daoSession;

    /**
     * Lazily built and cached SQL prefix for deep queries; null until getSelectDeep first runs.
     */
    private String selectDeep;

    public ReportDao(DaoConfig config) {
        super(config);
    }

    /**
     * Use this constructor for any deep query, because the joined State columns are found through
     * the session's State DAO.
     */
    public ReportDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it
        // again on an existing table does nothing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"REPORT\" (" +
                "\"LOCATION\" TEXT," + // 0: location
                "\"FINAL_LOCATION\" TEXT," + // 1: finalLocation
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 2: id
                "\"CREATED_AT\" INTEGER," + // 3: createdAt
                "\"UPDATED_AT\" INTEGER," + // 4: updatedAt
                "\"STARTED_AT\" INTEGER," + // 5: startedAt
                "\"FINISHED_AT\" INTEGER," + // 6: finishedAt
                "\"PDF_UPLOADED\" INTEGER NOT NULL ," + // 7: pdfUploaded
                "\"PDF\" TEXT," + // 8: pdf
                "\"HTML\" TEXT," + // 9: html
                "\"FINISHED\" INTEGER NOT NULL ," + // 10: finished
                "\"SYNCED\" INTEGER NOT NULL ," + // 11: synced
                "\"IS_DRAFT\" INTEGER NOT NULL ," + // 12: isDraft
                "\"MODIFIED\" INTEGER NOT NULL ," + // 13: modified
                "\"IS_SYNCING\" INTEGER NOT NULL ," + // 14: isSyncing
                "\"STATE_ID\" TEXT," + // 15: stateId
                "\"ASSIGNED_USER_ID\" TEXT," + // 16: assignedUserId
                "\"CREATOR_ID\" TEXT," + // 17: creatorId
                "\"DYNAMIC_ATTRIBUTES\" TEXT," + // 18: dynamicAttributes
                "\"SEQUENTIAL_ID\" TEXT);"); // 19: sequentialId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REPORT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Report entity) {
        // Null fields below are skipped rather than bound. Clearing first makes those parameters
        // NULL instead of reusing values from the previous entity bound to a reused statement.
        stmt.clearBindings();
 
        Report.Location location = entity.getLocation();
        if (location != null) {
            // Only non-null locations are converted; a null location leaves parameter 1 unbound,
            // which stores NULL.
            stmt.bindString(1, locationConverter.convertToDatabaseValue(location));
        }
 
        Report.Location finalLocation = entity.getFinalLocation();
        if (finalLocation != null) {
            stmt.bindString(2, finalLocationConverter.convertToDatabaseValue(finalLocation));
        }
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(3, id);
        }
 
        java.util.Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            // Dates are stored as epoch milliseconds, so a Date of 1500 ms after the epoch is
            // bound as 1500.
            stmt.bindLong(4, createdAt.getTime());
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(5, updatedAt.getTime());
        }
 
        java.util.Date startedAt = entity.getStartedAt();
        if (startedAt != null) {
            stmt.bindLong(6, startedAt.getTime());
        }
 
        java.util.Date finishedAt = entity.getFinishedAt();
        if (finishedAt != null) {
            stmt.bindLong(7, finishedAt.getTime());
        }
        // Booleans are written as 1 or 0, and readEntity turns any nonzero value back into true.
        stmt.bindLong(8, entity.getPdfUploaded() ? 1L: 0L);
 
        String pdf = entity.getPdf();
        if (pdf != null) {
            stmt.bindString(9, pdf);
        }
 
        String html = entity.getHtml();
        if (html != null) {
            stmt.bindString(10, html);
        }
        stmt.bindLong(11, entity.getFinished() ? 1L: 0L);
        stmt.bindLong(12, entity.getSynced() ? 1L: 0L);
        stmt.bindLong(13, entity.getIsDraft() ? 1L: 0L);
        stmt.bindLong(14, entity.getModified() ? 1L: 0L);
        stmt.bindLong(15, entity.getIsSyncing() ? 1L: 0L);
 
        String stateId = entity.getStateId();
        if (stateId != null) {
            stmt.bindString(16, stateId);
        }
 
        String assignedUserId = entity.getAssignedUserId();
        if (assignedUserId != null) {
            stmt.bindString(17, assignedUserId);
        }
 
        String creatorId = entity.getCreatorId();
        if (creatorId != null) {
            stmt.bindString(18, creatorId);
        }
 
        java.util.Map<String,Object> dynamicAttributes = entity.getDynamicAttributes();
        if (dynamicAttributes != null) {
            stmt.bindString(19, dynamicAttributesConverter.convertToDatabaseValue(dynamicAttributes));
        }
 
        String sequentialId = entity.getSequentialId();
        if (sequentialId != null) {
            stmt.bindString(20, sequentialId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Report entity) {
        // Same bindings as the DatabaseStatement overload above, for the raw Android statement
        // type; changes to one must be made in the other.
        stmt.clearBindings();
 
        Report.Location location = entity.getLocation();
        if (location != null) {
            stmt.bindString(1, locationConverter.convertToDatabaseValue(location));
        }
 
        Report.Location finalLocation = entity.getFinalLocation();
        if (finalLocation != null) {
            stmt.bindString(2, finalLocationConverter.convertToDatabaseValue(finalLocation));
        }
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(3, id);
        }
 
        java.util.Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindLong(4, createdAt.getTime());
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(5, updatedAt.getTime());
        }
 
        java.util.Date startedAt = entity.getStartedAt();
        if (startedAt != null) {
            stmt.bindLong(6, startedAt.getTime());
        }
 
        java.util.Date finishedAt = entity.getFinishedAt();
        if (finishedAt != null) {
            stmt.bindLong(7, finishedAt.getTime());
        }
        stmt.bindLong(8, entity.getPdfUploaded() ? 1L: 0L);
 
        String pdf = entity.getPdf();
        if (pdf != null) {
            stmt.bindString(9, pdf);
        }
 
        String html = entity.getHtml();
        if (html != null) {
            stmt.bindString(10, html);
        }
        stmt.bindLong(11, entity.getFinished() ? 1L: 0L);
        stmt.bindLong(12, entity.getSynced() ? 1L: 0L);
        stmt.bindLong(13, entity.getIsDraft() ? 1L: 0L);
        stmt.bindLong(14, entity.getModified() ? 1L: 0L);
        stmt.bindLong(15, entity.getIsSyncing() ? 1L: 0L);
 
        String stateId = entity.getStateId();
        if (stateId != null) {
            stmt.bindString(16, stateId);
        }
 
        String assignedUserId = entity.getAssignedUserId();
        if (assignedUserId != null) {
            stmt.bindString(17, assignedUserId);
        }
 
        String creatorId = entity.getCreatorId();
        if (creatorId != null) {
            stmt.bindString(18, creatorId);
        }
 
        java.util.Map<String,Object> dynamicAttributes = entity.getDynamicAttributes();
        if (dynamicAttributes != null) {
            stmt.bindString(19, dynamicAttributesConverter.convertToDatabaseValue(dynamicAttributes));
        }
 
        String sequentialId = entity.getSequentialId();
        if (sequentialId != null) {
            stmt.bindString(20, sequentialId);
        }
    }

    @Override
    protected final void attachEntity(Report entity) {
        super.attachEntity(entity);
        // Gives the entity its session once it is in the identity scope; the entity's own code
        // reads this session.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is column 2 counted from offset, so with offset 0 the ID is read from cursor
        // column 2.
        return cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
    }

    /** @inheritdoc */
    @Override
    public Report readEntity(Cursor cursor, int offset) {
        // Builds a new Report from the row. Each nullable column is checked with isNull first,
        // because getLong or getString would not give null for SQL NULL.
        Report entity = new Report( //
            cursor.isNull(offset + 0) ? null : locationConverter.convertToEntityProperty(cursor.getString(offset + 0)), // location
            cursor.isNull(offset + 1) ? null : finalLocationConverter.convertToEntityProperty(cursor.getString(offset + 1)), // finalLocation
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // id
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // createdAt
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // updatedAt
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // startedAt
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // finishedAt
            cursor.getShort(offset + 7) != 0, // pdfUploaded
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // pdf
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // html
            cursor.getShort(offset + 10) != 0, // finished
            cursor.getShort(offset + 11) != 0, // synced
            cursor.getShort(offset + 12) != 0, // isDraft
            cursor.getShort(offset + 13) != 0, // modified
            cursor.getShort(offset + 14) != 0, // isSyncing
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // stateId
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // assignedUserId
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // creatorId
            cursor.isNull(offset + 18) ? null : dynamicAttributesConverter.convertToEntityProperty(cursor.getString(offset + 18)), // dynamicAttributes
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19) // sequentialId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Report entity, int offset) {
        // Overwrites every field of an existing entity from the row, in the same column order as
        // the constructor call above.
        entity.setLocation(cursor.isNull(offset + 0) ? null : locationConverter.convertToEntityProperty(cursor.getString(offset + 0)));
        entity.setFinalLocation(cursor.isNull(offset + 1) ? null : finalLocationConverter.convertToEntityProperty(cursor.getString(offset + 1)));
        entity.setId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreatedAt(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setUpdatedAt(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setStartedAt(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setFinishedAt(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setPdfUploaded(cursor.getShort(offset + 7) != 0);
        entity.setPdf(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setHtml(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setFinished(cursor.getShort(offset + 10) != 0);
        entity.setSynced(cursor.getShort(offset + 11) != 0);
        entity.setIsDraft(cursor.getShort(offset + 12) != 0);
        entity.setModified(cursor.getShort(offset + 13) != 0);
        entity.setIsSyncing(cursor.getShort(offset + 14) != 0);
        entity.setStateId(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setAssignedUserId(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setCreatorId(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setDynamicAttributes(cursor.isNull(offset + 18) ? null : dynamicAttributesConverter.convertToEntityProperty(cursor.getString(offset + 18)));
        entity.setSequentialId(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Report entity, long rowId) {
        // The key is the entity's text id, so the SQLite rowId is not used here.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Report entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Report entity) {
        // True once the entity has a non-null id.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows existing rows to be updated in place.
        return true;
    }
    
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Report columns come first with alias T, so they take cursor positions 0 to 19.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            // The State columns follow right after, which is the offset that loadCurrentDeep
            // expects.
            SqlUtils.appendColumns(builder, "T0", daoSession.getStateDao().getAllColumns());
            builder.append(" FROM REPORT T");
     
            // A LEFT JOIN keeps reports whose STATE_ID is null or matches no State row; their
            // State columns come back as NULL.
            builder.append(" LEFT JOIN STATE T0 ON T.\"STATE_ID\"=T0.\"ID\"");
            // The trailing space lets callers append "WHERE ..." straight after the cached prefix.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Report loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads the Report part of the joined row starting at column 0.
        Report entity = loadCurrent(cursor, 0, lock);
        // The State part starts after all Report columns, which is offset 20 here.
        int offset = getAllColumns().length;
 
        // loadCurrentOther reads the State DAO's columns starting at this offset; the result is
        // stored with setState.
        State state = loadCurrentOther(daoSession.getStateDao(), cursor, offset);
        entity.setState(state);
 
        return entity;    
    }
 
    public Report loadDeep(Long key) {
        // Deep loading by key works only for a single-column primary key.
        assertSinglePk();
        if (key == null) {
            // A null key returns null without running a query.
            return null;
        }
 
        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends the primary key condition for alias T with a ? placeholder, which the key array
        // fills.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is bound as its decimal text; for example, key 42 is passed as "42".
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row means no match, so the method returns null.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                // More than one row for one key is treated as an error and reports how many rows
                // came back.
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Locks the identity scope for this one entity, since no outer lock is held.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including a return or an exception inside the
            // try.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Report objects. */
    public List<Report> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        // The list is sized to the row count so it does not need to grow.
        List<Report> list = new ArrayList<Report>(count);
        
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // Takes the identity-scope lock once for the whole loop and makes room for all
                // rows, so each row can be loaded without its own lock.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    // Passes false because the lock, if there is one, is already held for the
                    // whole loop.
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    // Released in finally so that a failed row does not leave the identity scope
                    // locked.
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor gives an empty list, and the identity scope is never locked in that
        // case.
        return list;
    }
    
    protected List<Report> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // Closes the cursor after reading even if loading a row throws.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Report> queryDeep(String where, String... selectionArg) {
        // The caller's text is appended directly after the join prefix, so it should start with
        // WHERE, or ORDER BY, and use ? placeholders filled by selectionArg.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
