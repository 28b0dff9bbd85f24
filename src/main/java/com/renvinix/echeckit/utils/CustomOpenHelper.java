/*
 * Migrates the greenDAO database schema on version upgrades. A database at version 2 or below is
 * wiped and recreated, and the default shared preferences, which also hold the saved session, are
 * cleared. A newer database gets cumulative steps: each block applies to every older version, so a
 * database at version 7 receives the version 7, 8, 9 and 13 changes in that order.
 */
package com.renvinix.echeckit.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renvinix.echeckit.models.AppMenuItemDao;
import com.renvinix.echeckit.models.DaoMaster;
import com.renvinix.echeckit.models.ReportDao;
import com.renvinix.echeckit.models.ReportTypeDao;
import com.renvinix.echeckit.models.StateDao;

import org.greenrobot.greendao.database.Database;

public class CustomOpenHelper extends DaoMaster.OpenHelper {
    /**
     * Kept for the preferences reset during a hard reset.
     */
    private Context context;
    public CustomOpenHelper(Context context, String name) {
        super(context, name);
        this.context = context;
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
        if (newVersion > oldVersion) {
            if (oldVersion <= 2) {
                //hard reset
                DaoMaster.dropAllTables(db, true);
                onCreate(db);
                PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
                return;
            }
        }
        // With a newer target, versions 2 and below have already returned, so this test matches
        // the same databases as a <= 3 test would.
        if (oldVersion == 3) {
            db.execSQL("ALTER TABLE STATE ADD COLUMN '" + StateDao.Properties.Undoable.columnName + "' INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion <= 4) {
            db.execSQL("ALTER TABLE REPORT ADD COLUMN '" + ReportDao.Properties.UpdatedAt.columnName + "' INTEGER");
        }
        if (oldVersion <= 5) {
            AppMenuItemDao.createTable(db, true);
        }
        if (oldVersion <= 6) {
            db.execSQL("ALTER TABLE REPORT ADD COLUMN '" + ReportDao.Properties.FinalLocation.columnName + "' TEXT");
        }
        if (oldVersion <= 7) {
            db.execSQL("ALTER TABLE REPORT_TYPE ADD COLUMN '" + ReportTypeDao.Properties.DraftColor.columnName + "' TEXT");
            db.execSQL("ALTER TABLE REPORT_TYPE ADD COLUMN '" + ReportTypeDao.Properties.DraftName.columnName + "' TEXT");
        }
        if (oldVersion <= 8) {
            // SQLite needs a non-null default to add a NOT NULL column, so existing rows get 0
            // here.
            db.execSQL("ALTER TABLE REPORT ADD COLUMN '" + ReportDao.Properties.IsSyncing.columnName + "' INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion <= 9) {
            db.execSQL("ALTER TABLE REPORT ADD COLUMN '" + ReportDao.Properties.StartedAt.columnName + "' INTEGER");
            db.execSQL("ALTER TABLE REPORT ADD COLUMN '" + ReportDao.Properties.FinishedAt.columnName + "' INTEGER");
        }
        if(oldVersion <= 13) {
            // Existing reports get an empty string for the new column.
            db.execSQL("ALTER TABLE REPORT ADD COLUMN SEQUENTIAL_ID TEXT NOT NULL DEFAULT ''");
        }
    }
}
