/*
 * Robolectric tests of how the session's tokens and the local database hold up over time, run
 * against the harness's API server. One test lets the access token expire and checks that the main
 * screen's first requests renew it once and store it. Another test swaps in a fresh server so the
 * refresh is refused, then follows the exit intent to the login form. The last test builds
 * database files of older versions and opens them through CustomOpenHelper to check the upgrade in
 * place and the reset. oldDatabase makes those files from today's tables with a lowered schema
 * version.
 */
package com.renvinix.echeckit

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import apiserver.ApiServer
import com.renvinix.echeckit.login.LoginActivity
import com.renvinix.echeckit.models.DaoMaster
import com.renvinix.echeckit.utils.CustomOpenHelper
import com.renvinix.echeckit.utils.DaoHelper
import com.renvinix.echeckit.utils.Session
import org.greenrobot.greendao.database.StandardDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI

class SessionTest : SyncHarness() {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun expiredAccessTokenIsRefreshedOnceSavedAndTheRequestsRetried() {
        // The login's tokens live 2 s; the main screen opens after they expired, and its list and
        // device registration both meet a 401. One refresh serves both: the server takes each
        // refresh token once, so a second refresh would end the session.
        server.setTokenLifetime(2)
        val started = logIn()
        // The time is taken after the login returns, so once it has passed, the 2 s tokens issued
        // during the login have expired.
        val expired = System.currentTimeMillis() + 2_000
        val old = Session.getInstance().accessToken
        waitUntil("the access token to expire") { System.currentTimeMillis() > expired }
        // Tokens issued from here on live an hour, so the renewed token stays valid for the rest
        // of the test.
        server.setTokenLifetime(3600)
        main = openMain(started)
        // Device registration is one of the requests that met the 401, so a single registered
        // device shows the retry went through.
        waitUntil("the device registered") { server.devices().size == 1 }
        val renewed = Session.getInstance().accessToken
        assertNotEquals(old.accessToken, renewed.accessToken)
        // The stored access_token preference holds the token as text, so containing the new token
        // string shows that the renewal was saved.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("access_token", "")!!.contains(renewed.accessToken))
        assertTrue(main.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount > 1)
    }

    @Test
    fun refusedRefreshTokenEndsTheSessionAndOpensLogin() {
        main = openMain(logIn())
        // A new server knows none of the app's tokens, so the refresh token is refused.
        server.stop()
        // The same port, taken from echeckit.api_url, keeps the app talking to a server that has
        // no record of its tokens.
        server = ApiServer(URI(System.getProperty("echeckit.api_url")).port).start()
        // The navRefresh action makes a request; its 401 leads to the refresh that the new server
        // refuses.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.navRefresh, 0)
        var exit: Intent? = null
        // Started activities are polled until one carries MainActivity.EXTRA_EXIT, because that
        // intent appears only after the failed network calls.
        waitUntil("the exit intent") { exit = shadowOf(app).nextStartedActivity; exit?.hasExtra(MainActivity.EXTRA_EXIT) == true }
        assertNull(Session.getInstance().accessToken)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("access_token"))
        // A query that throws while the cache is being cleared counts as not yet cleared.
        waitUntil("the cache cleared") { runCatching { DaoHelper.session.userDao.count() == 0L }.getOrDefault(false) }
        // Given the exit intent, a new MainActivity finishes and starts LoginActivity, which stays
        // open and shows its sign-in button.
        val leaving = Robolectric.buildActivity(MainActivity::class.java, exit).setup().get()
        assertTrue(leaving.isFinishing)
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(leaving).nextStartedActivity).setup().get()
        assertFalse(login.isFinishing)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.email_sign_in_button).visibility)
    }

    /** A database of version 3 (before STATE.UNDOABLE and the later REPORT columns) is altered in place; one of 2 is reset. */
    @Test
    fun olderDatabasesAreUpgradedOrResetByCustomOpenHelper() {
        val v3 = oldDatabase("v3.db", 3)
        // Today's tables are dropped and made again in their version-3 shape; REPORT here has no
        // IS_SYNCING or SEQUENTIAL_ID column, and STATE has no UNDOABLE.
        for (sql in listOf("DROP TABLE REPORT", "DROP TABLE STATE", "DROP TABLE REPORT_TYPE", "DROP TABLE APP_MENU_ITEM",
                "CREATE TABLE REPORT (LOCATION TEXT, ID TEXT PRIMARY KEY NOT NULL, CREATED_AT INTEGER, PDF_UPLOADED INTEGER NOT NULL, " +
                        "PDF TEXT, HTML TEXT, FINISHED INTEGER NOT NULL, SYNCED INTEGER NOT NULL, IS_DRAFT INTEGER NOT NULL, " +
                        "MODIFIED INTEGER NOT NULL, STATE_ID TEXT, ASSIGNED_USER_ID TEXT, CREATOR_ID TEXT, DYNAMIC_ATTRIBUTES TEXT)",
                "CREATE TABLE STATE (ID TEXT PRIMARY KEY NOT NULL, NAME TEXT, COLOR TEXT, EDITABLE INTEGER NOT NULL, " +
                        "SHOW_PDF INTEGER NOT NULL, REPORT_TYPE_ID TEXT)",
                "CREATE TABLE REPORT_TYPE (ID TEXT PRIMARY KEY NOT NULL, CAN_CREATE_REPORTS INTEGER NOT NULL, TITLE_FIELD TEXT, " +
                        "SUBTITLE_FIELD TEXT, DEFAULT_TITLE TEXT, DEFAULT_SUBTITLE TEXT, INITIAL_STATE_ID TEXT)")) v3.execSQL(sql)
        v3.execSQL("INSERT INTO REPORT_TYPE (ID, CAN_CREATE_REPORTS) VALUES (?, 1)", arrayOf("1"))
        v3.execSQL("INSERT INTO STATE (ID, NAME, EDITABLE, SHOW_PDF) VALUES (?, ?, 1, 1)", arrayOf("2", "Enviado"))
        v3.execSQL("INSERT INTO REPORT (ID, PDF_UPLOADED, FINISHED, SYNCED, IS_DRAFT, MODIFIED, STATE_ID) VALUES (?, 0, 1, 1, 0, 0, ?)",
                arrayOf("r1", "2"))
        v3.close()
        // Opening through CustomOpenHelper runs its upgrade from version 3; the row must survive
        // with the new columns read back as defaults (undoable and isSyncing false, sequentialId
        // empty, draftName null) and with an empty APP_MENU_ITEM table.
        val upgraded = DaoMaster(CustomOpenHelper(app, "v3.db").writableDb).newSession()
        val report = upgraded.reportDao.load("r1")
        assertEquals("Enviado", report.state.name)
        assertFalse(report.state.undoable || report.isSyncing)
        assertEquals("", report.sequentialId)
        assertEquals(null, upgraded.reportTypeDao.load("1").draftName)
        assertEquals(0, upgraded.appMenuItemDao.count())

        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // A stored access_token lets the test see that resetting the version-2 database clears it
        // too.
        prefs.edit().putString("access_token", "{}").commit()
        val v2 = oldDatabase("v2.db", 2)
        // The v2 file holds today's tables, so this insert can use IS_SYNCING; the helper still
        // empties REPORT and removes the token.
        v2.execSQL("INSERT INTO REPORT (ID, PDF_UPLOADED, FINISHED, SYNCED, IS_DRAFT, MODIFIED, IS_SYNCING) VALUES (?, 0, 1, 1, 0, 0, 0)", arrayOf("r1"))
        v2.close()
        val reset = DaoMaster(CustomOpenHelper(app, "v2.db").writableDb).newSession()
        assertEquals(0, reset.reportDao.count())
        assertFalse(prefs.contains("access_token"))
    }

    /** A database file of the given schema version holding today's tables. */
    private fun oldDatabase(name: String, version: Int): SQLiteDatabase {
        // The parent directory is made first, because SQLite does not create missing directories
        // when it opens a file.
        val db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name).apply { parentFile!!.mkdirs() }, null)
        // With false, createAllTables issues plain CREATE TABLE statements, which works because
        // the file is new.
        DaoMaster.createAllTables(StandardDatabase(db), false)
        // Setting version writes SQLite's user_version, which the open helper compares with its
        // own version to choose an upgrade or a reset.
        db.version = version
        return db
    }
}
