/*
 * Maps ReportType objects to the nine-column REPORT_TYPE table and gives each entity it attaches
 * this DAO's DaoSession, so that ReportType.getInitialState can load a State. createTable and
 * dropTable manage the table. The two bindValues overloads write an entity at bind indexes 1 to 9,
 * and the readEntity forms read it back from cursor offsets 0 to 8. The column order, Properties
 * ordinals, bind indexes and offsets must stay in step, and the primary key is the entity's own
 * String id.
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
 * DAO for table "REPORT_TYPE".
 */
public class ReportTypeDao extends AbstractDao<ReportType, String> {

    public static final String TABLENAME = "REPORT_TYPE";

    /**
     * Properties of entity ReportType.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the cursor offset of its column, and the bind index is one higher;
         * for example DraftName at ordinal 8 is bound at 9.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property CanCreateReports = new Property(1, boolean.class, "canCreateReports", false, "CAN_CREATE_REPORTS");
        public final static Property TitleField = new Property(2, String.class, "titleField", false, "TITLE_FIELD");
        public final static Property SubtitleField = new Property(3, String.class, "subtitleField", false, "SUBTITLE_FIELD");
        public final static Property DefaultTitle = new Property(4, String.class, "defaultTitle", false, "DEFAULT_TITLE");
        public final static Property DefaultSubtitle = new Property(5, String.class, "defaultSubtitle", false, "DEFAULT_SUBTITLE");
        public final static Property InitialStateId = new Property(6, String.class, "initialStateId", false, "INITIAL_STATE_ID");
        public final static Property DraftColor = new Property(7, String.class, "draftColor", false, "DRAFT_COLOR");
        public final static Property DraftName = new Property(8, String.class, "draftName", false, "DRAFT_NAME");
    }

    /**
     * Set only by the two-argument constructor. With the one-argument form it stays null, the
     * entities get a null session, and their getInitialState throws DaoException.
     */
    private DaoSession daoSession;

    public ReportTypeDao(DaoConfig config) {
        super(config);
    }

    public ReportTypeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The column order here is the contract for the readEntity offsets. CAN_CREATE_REPORTS is
        // NOT NULL because the boolean is always bound.
        db.execSQL("CREATE TABLE " + constraint + "\"REPORT_TYPE\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"CAN_CREATE_REPORTS\" INTEGER NOT NULL ," + // 1: canCreateReports
                "\"TITLE_FIELD\" TEXT," + // 2: titleField
                "\"SUBTITLE_FIELD\" TEXT," + // 3: subtitleField
                "\"DEFAULT_TITLE\" TEXT," + // 4: defaultTitle
                "\"DEFAULT_SUBTITLE\" TEXT," + // 5: defaultSubtitle
                "\"INITIAL_STATE_ID\" TEXT," + // 6: initialStateId
                "\"DRAFT_COLOR\" TEXT," + // 7: draftColor
                "\"DRAFT_NAME\" TEXT);"); // 8: draftName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true this gives DROP TABLE IF EXISTS "REPORT_TYPE"; without it, SQLite
        // reports an error when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REPORT_TYPE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ReportType entity) {
        // Clearing stops values from the previously bound entity from appearing in columns this
        // entity leaves null, since null Strings are skipped rather than bound.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        // The flag is stored as 1 or 0 and is never skipped, matching its NOT NULL column.
        stmt.bindLong(2, entity.getCanCreateReports() ? 1L: 0L);
 
        String titleField = entity.getTitleField();
        if (titleField != null) {
            stmt.bindString(3, titleField);
        }
 
        String subtitleField = entity.getSubtitleField();
        if (subtitleField != null) {
            stmt.bindString(4, subtitleField);
        }
 
        String defaultTitle = entity.getDefaultTitle();
        if (defaultTitle != null) {
            stmt.bindString(5, defaultTitle);
        }
 
        String defaultSubtitle = entity.getDefaultSubtitle();
        if (defaultSubtitle != null) {
            stmt.bindString(6, defaultSubtitle);
        }
 
        String initialStateId = entity.getInitialStateId();
        if (initialStateId != null) {
            stmt.bindString(7, initialStateId);
        }
 
        String draftColor = entity.getDraftColor();
        if (draftColor != null) {
            stmt.bindString(8, draftColor);
        }
 
        String draftName = entity.getDraftName();
        if (draftName != null) {
            stmt.bindString(9, draftName);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ReportType entity) {
        // Same bindings for a raw Android statement; any change to one overload must be made to
        // the other.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        stmt.bindLong(2, entity.getCanCreateReports() ? 1L: 0L);
 
        String titleField = entity.getTitleField();
        if (titleField != null) {
            stmt.bindString(3, titleField);
        }
 
        String subtitleField = entity.getSubtitleField();
        if (subtitleField != null) {
            stmt.bindString(4, subtitleField);
        }
 
        String defaultTitle = entity.getDefaultTitle();
        if (defaultTitle != null) {
            stmt.bindString(5, defaultTitle);
        }
 
        String defaultSubtitle = entity.getDefaultSubtitle();
        if (defaultSubtitle != null) {
            stmt.bindString(6, defaultSubtitle);
        }
 
        String initialStateId = entity.getInitialStateId();
        if (initialStateId != null) {
            stmt.bindString(7, initialStateId);
        }
 
        String draftColor = entity.getDraftColor();
        if (draftColor != null) {
            stmt.bindString(8, draftColor);
        }
 
        String draftName = entity.getDraftName();
        if (draftName != null) {
            stmt.bindString(9, draftName);
        }
    }

    @Override
    protected final void attachEntity(ReportType entity) {
        // The base class attaches first, and then the entity receives the session that its
        // getInitialState needs.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key sits in the first column of this entity's block.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public ReportType readEntity(Cursor cursor, int offset) {
        // Offsets 0 to 8 follow the constructor's parameter order; a stored 1 at offset+1 gives
        // canCreateReports true, and 0 gives false.
        ReportType entity = new ReportType( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.getShort(offset + 1) != 0, // canCreateReports
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // titleField
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // subtitleField
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // defaultTitle
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // defaultSubtitle
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // initialStateId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // draftColor
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // draftName
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ReportType entity, int offset) {
        // Overwrites every stored field of an existing object, setting Strings to null for NULL
        // columns. The cached initialState is left untouched.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setCanCreateReports(cursor.getShort(offset + 1) != 0);
        entity.setTitleField(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSubtitleField(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDefaultTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDefaultSubtitle(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setInitialStateId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDraftColor(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDraftName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
    }

    @Override
    protected final String updateKeyAfterInsert(ReportType entity, long rowId) {
        // The rowId from SQLite is unused, since the key is the String id already on the entity.
        return entity.getId();
    }

    @Override
    public String getKey(ReportType entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ReportType entity) {
        // A ReportType with a null id counts as having no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
