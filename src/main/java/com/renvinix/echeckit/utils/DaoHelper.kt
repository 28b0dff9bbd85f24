/*
 * Keeps one process-wide GreenDao session and a handle to its writable database, and adds bulk
 * operations on top of them. initialize must run before anything reads session, since the getter
 * dereferences the singleton with !! and throws if it is still null. dropAll and saveIncluded both
 * work through that shared state: the first rebuilds the schema on the stored database, and the
 * second writes a JSON API "included" map inside one transaction, sending each resource to the DAO
 * that matches its type string.
 */
package com.renvinix.echeckit.utils

import android.content.Context
import com.renvinix.echeckit.models.AppMenuItem
import com.renvinix.echeckit.models.Collection
import com.renvinix.echeckit.models.CollectionItem
import com.renvinix.echeckit.models.DaoMaster
import com.renvinix.echeckit.models.DaoSession
import com.renvinix.echeckit.models.DataPart
import com.renvinix.echeckit.models.Image
import com.renvinix.echeckit.models.Organization
import com.renvinix.echeckit.models.ReportType
import com.renvinix.echeckit.models.Role
import com.renvinix.echeckit.models.Section
import com.renvinix.echeckit.models.SectionDataPart
import com.renvinix.echeckit.models.State
import com.renvinix.echeckit.models.StateTransition
import com.renvinix.echeckit.models.User
import moe.banana.jsonapi2.Resource
import moe.banana.jsonapi2.ResourceIdentifier
import org.greenrobot.greendao.database.Database

/**
 * Helper class to add some functions to the GreenDao library.
 */
class DaoHelper private constructor(private val session: DaoSession) {

    /**
     * State shared by every caller; it is set once by initialize and read by session, dropAll and
     * saveIncluded.
     */
    companion object {
        private const val DATABASE_NAME = "echeckit.db"
        /**
         * Kept so that dropAll can drop and create tables directly on the database.
         */
        private var db: Database? = null
        private var instance: DaoHelper? = null

        /**
         * Instantiate the database and the singleton.
         *
         * @param context
         * The context on which to perform the operations.
         */
        fun initialize(context: Context) {
            // Only the first call opens the database; later calls do nothing, even when they pass
            // a different context.
            if (instance == null) {
                val helper = CustomOpenHelper(context, DATABASE_NAME)
                // A writable handle is needed because both dropAll and saveIncluded change the
                // schema or the rows.
                db = helper.writableDb
                val daoMaster = DaoMaster(db)
                instance = DaoHelper(daoMaster.newSession())
            }
        }

        /**
         * The getter for the GreenDao session held by the singleton. This is the way to access all the database needed methods.
         *
         * @return The GreenDao session of the singleton.
         */
        val session: DaoSession
            get() = instance!!.session

        /**
         * Drops and recreates all the tables, clearing the session cache.
         */
        fun dropAll() {
            // Drop, clear, then create: clearing the session's identity cache between the steps
            // keeps entities loaded before the drop from being returned from memory once the
            // tables are empty again.
            DaoMaster.dropAllTables(db, true)
            instance?.session?.clear()
            DaoMaster.createAllTables(db, true)
        }

        /**
         * Saves all the included objects parsed from a JSON API response.
         *
         */
        fun saveIncluded(included: Map<ResourceIdentifier, out Resource>, deleteAll: Boolean = false) {
            // The deletions and every insert share this transaction, so on failure the old rows
            // come back instead of leaving emptied tables.
            session.database.beginTransaction()

            // Images are not in this list, so image rows survive and are only replaced by id when
            // an "images" resource arrives.
            if (deleteAll) {
                session.stateDao.deleteAll()
                session.roleDao.deleteAll()
                session.reportTypeDao.deleteAll()
                session.sectionDao.deleteAll()
                session.dataPartDao.deleteAll()
                session.stateTransitionDao.deleteAll()
                session.collectionDao.deleteAll()
                session.collectionItemDao.deleteAll()
                session.sectionDataPartDao.deleteAll()
                session.userDao.deleteAll()
                session.organizationDao.deleteAll()
                session.appMenuItemDao.deleteAll()
            }

            try {
                for ((key, value) in included) {
                    // Resources without a type are skipped, and a type that no branch below
                    // matches is ignored as well.
                    if (key.type == null) continue
                    when (key.type) {
                        "organizations" -> session.organizationDao.insertOrReplace(value as Organization)
                        "app_menu_items" -> session.appMenuItemDao.insertOrReplace(value as AppMenuItem)
                        "collection_items" -> session.collectionItemDao.insertOrReplace(value as CollectionItem)
                        "images" -> session.imageDao.insertOrReplace(value as Image)
                        "states" -> session.stateDao.insertOrReplace(value as State)
                        "roles" -> session.roleDao.insertOrReplace(value as Role)
                        "users" -> session.userDao.insertOrReplace(value as User)
                        "section_data_parts" -> session.sectionDataPartDao.insertOrReplace(value as SectionDataPart)
                        "report_types" -> session.reportTypeDao.insertOrReplace(value as ReportType)
                        "sections" -> session.sectionDao.insertOrReplace(value as Section)
                        "state_transitions" -> session.stateTransitionDao.insertOrReplace(value as StateTransition)
                        "data_parts" -> session.dataPartDao.insertOrReplace(value as DataPart)
                        "collections" -> session.collectionDao.insertOrReplace(value as Collection)
                    }
                }
                // Reached only if every cast and insert succeeded; if one throws, endTransaction
                // in finally runs without this mark and everything since beginTransaction is
                // rolled back.
                session.database.setTransactionSuccessful()
            } finally {
                session.database.endTransaction()
            }
        }
    }
}
