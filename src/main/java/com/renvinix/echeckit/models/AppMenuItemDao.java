/*
 * Maps AppMenuItem entities to rows of the APP_MENU_ITEM table for greenDAO. It creates and drops
 * the table, binds an entity's fields into insert or update statements, and reads cursor rows back
 * into entities. Each field keeps one index throughout: its Properties ordinal, its place in the
 * CREATE TABLE text and its cursor offset, with a statement bind index one higher. The string id
 * is the primary key and comes from the entity, not from SQLite's row id. The two boolean flags
 * are stored as 1 or 0.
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
 * DAO for table "APP_MENU_ITEM".
 */
public class AppMenuItemDao extends AbstractDao<AppMenuItem, String> {

    public static final String TABLENAME = "APP_MENU_ITEM";

    /**
     * Properties of entity AppMenuItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set. Ordinals must keep matching column order,
         * because bindValues and readEntity address columns by position.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property OrganizationId = new Property(1, String.class, "organizationId", false, "ORGANIZATION_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property UrlInclude = new Property(3, String.class, "urlInclude", false, "URL_INCLUDE");
        public final static Property Position = new Property(4, int.class, "position", false, "POSITION");
        public final static Property FilterAssignedUser = new Property(5, boolean.class, "filterAssignedUser", false, "FILTER_ASSIGNED_USER");
        public final static Property FilterCreator = new Property(6, boolean.class, "filterCreator", false, "FILTER_CREATOR");
        public final static Property Icon = new Property(7, String.class, "icon", false, "ICON");
    }

    /**
     * This DAO keeps no session reference and attaches none to the entities it loads.
     */
    public AppMenuItemDao(DaoConfig config) {
        super(config);
    }

    public AppMenuItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the SQL becomes CREATE TABLE IF NOT EXISTS, so running it against
        // an existing schema does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // POSITION and both flags are NOT NULL and are always bound from primitive getters. The
        // text columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"APP_MENU_ITEM\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"ORGANIZATION_ID\" TEXT," + // 1: organizationId
                "\"NAME\" TEXT," + // 2: name
                "\"URL_INCLUDE\" TEXT," + // 3: urlInclude
                "\"POSITION\" INTEGER NOT NULL ," + // 4: position
                "\"FILTER_ASSIGNED_USER\" INTEGER NOT NULL ," + // 5: filterAssignedUser
                "\"FILTER_CREATOR\" INTEGER NOT NULL ," + // 6: filterCreator
                "\"ICON\" TEXT);"); // 7: icon
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APP_MENU_ITEM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AppMenuItem entity) {
        // Clearing first makes any null text field below stay NULL instead of keeping the value
        // bound for the previous entity.
        stmt.clearBindings();
 
        String id = entity.getId();
        // A null id leaves ID as NULL, which the NOT NULL primary key rejects, so the id must be
        // set before insert.
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String organizationId = entity.getOrganizationId();
        if (organizationId != null) {
            stmt.bindString(2, organizationId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String urlInclude = entity.getUrlInclude();
        if (urlInclude != null) {
            stmt.bindString(4, urlInclude);
        }
 
        // Bind indices are 1-based: position, ordinal 4, goes to index 5.
        stmt.bindLong(5, entity.getPosition());
 
        // true is stored as 1 and false as 0. readEntity turns any non-zero value back into true.
        stmt.bindLong(6, entity.getFilterAssignedUser() ? 1L: 0L);
 
        stmt.bindLong(7, entity.getFilterCreator() ? 1L: 0L);
 
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(8, icon);
        }
    }

    /**
     * This binds exactly like the DatabaseStatement overload, but for a raw Android
     * SQLiteStatement. Both overloads must change together when a column changes.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AppMenuItem entity) {
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String organizationId = entity.getOrganizationId();
        if (organizationId != null) {
            stmt.bindString(2, organizationId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String urlInclude = entity.getUrlInclude();
        if (urlInclude != null) {
            stmt.bindString(4, urlInclude);
        }
 
        stmt.bindLong(5, entity.getPosition());
 
        stmt.bindLong(6, entity.getFilterAssignedUser() ? 1L: 0L);
 
        stmt.bindLong(7, entity.getFilterCreator() ? 1L: 0L);
 
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(8, icon);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, so the offset shifts it. With offset
        // 3, the id is read from cursor column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public AppMenuItem readEntity(Cursor cursor, int offset) {
        // Calls the all-field constructor in column order. NULL text becomes null, position is
        // read as an int, and each flag becomes a non-zero test.
        AppMenuItem entity = new AppMenuItem( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // organizationId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // urlInclude
            cursor.getInt(offset + 4), // position
            cursor.getShort(offset + 5) != 0, // filterAssignedUser
            cursor.getShort(offset + 6) != 0, // filterCreator
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // icon
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AppMenuItem entity, int offset) {
        // Fills an existing entity in place with the same column mapping as the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setOrganizationId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUrlInclude(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPosition(cursor.getInt(offset + 4));
        entity.setFilterAssignedUser(cursor.getShort(offset + 5) != 0);
        entity.setFilterCreator(cursor.getShort(offset + 6) != 0);
        entity.setIcon(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected final String updateKeyAfterInsert(AppMenuItem entity, long rowId) {
        // The SQLite row id is ignored and the entity's own string id stays the key.
        return entity.getId();
    }

    @Override
    public String getKey(AppMenuItem entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AppMenuItem entity) {
        // Unlike getKey, this dereferences the entity directly, so it expects a non-null argument.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows greenDAO to write column values into existing entities, as the in-place
        // readEntity does.
        return true;
    }

}
