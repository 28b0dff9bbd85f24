/*
 * Robolectric tests of the main screen after a login against the test server: the drawer header
 * and menu built from stored menu items, the refresh and logout drawer actions, device
 * registration and the scheduling of report syncs. Each test gets a login intent from logIn(),
 * opens MainActivity with it, then drives the drawer or the options menu. Results are checked in
 * the views, in DaoHelper.session's tables and in what the server recorded. Image loading, network
 * calls and clearing run asynchronously, so waitUntil polls for them instead of asserting at once.
 */
package com.renvinix.echeckit

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import android.widget.TextView
import apiserver.ApiServer
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.evernote.android.job.JobManager
import com.mikepenz.iconics.IconicsDrawable
import com.renvinix.echeckit.jobs.ReportSyncJob
import com.renvinix.echeckit.login.LoginActivity
import com.renvinix.echeckit.report.ReportListFragment
import com.renvinix.echeckit.utils.DaoHelper
import com.renvinix.echeckit.utils.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Base of the main screen tests: the main screen's report list. */
abstract class MainHarness : Harness() {
    /**
     * Looks the list up by its fragment tag; the cast throws if no fragment has that tag, so call
     * this only once the main screen has added its list.
     */
    fun list(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("ListPagerFragment") as ReportListFragment
}

class MainScreenTest : MainHarness() {
    private fun nav(main: MainActivity) = main.findViewById<NavigationView>(R.id.nav_view)

    @Test
    fun drawerShowsTheUserAndTheStoredMenuItemsEachOpeningItsListAndTheDeviceRegistersOnce() {
        // The login intent is kept so a second MainActivity can be opened with it later, to check
        // that the device is not registered twice.
        val intent = logIn()
        val main = openMain(intent)
        assertEquals("Ana Inspectora", main.findViewById<TextView>(R.id.user_name_text).text)
        assertEquals(ApiServer.EMAIL, main.findViewById<TextView>(R.id.user_email_text).text)
        val picture = main.findViewById<ImageView>(R.id.userImage)
        // The picture loads asynchronously; it counts as loaded once the view holds a
        // GlideDrawable rather than a placeholder.
        waitUntil("the picture") { picture.drawable is GlideDrawable }

        val items = DaoHelper.session.appMenuItemDao.loadAll()
        val menu = nav(main).menu
        // The menu holds one entry per stored item plus two fixed entries; after the refresh test,
        // 2 stored items give a menu of 4.
        assertEquals(items.size + 2, menu.size())
        for ((index, item) in items.withIndex()) {
            // A stored item's position in loadAll() is used as its menu item id, so ids 0, 1, …
            // follow the stored order.
            assertEquals(item.name, menu.findItem(index).title)
            assertEquals(item.icon, (menu.findItem(index).icon as IconicsDrawable).icon.name)
        }
        assertEquals("1", list(main).assignedFilter)
        // Picking menu id 1 clears the list's assigned filter from "1" to "". Idling the main
        // looper lets the posted change reach the fragment before the check.
        menu.performIdentifierAction(1, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", list(main).assignedFilter)

        waitUntil("the device") { server.devices().size == 1 }
        val device = server.devices()[0].getAsJsonObject("attributes")
        assertEquals("android", device["name"].asString)
        assertEquals("1", device["user_id"].asString)
        assertTrue(device["endpoint_arn"].asString.contains(":endpoint/"))
        // Opening the screen again with the same intent must not add a second device record.
        openMain(intent)
        assertEquals(1, server.devices().size)
    }

    @Test
    fun aPictureThatFailsToLoadShowsTheLogo() {
        // This user's picture fails to load. The view falls back to the logo, which is compared
        // pixel by pixel with sameAs because the two drawables are separate instances.
        val main = openMain(logIn("supervisor@echeckit.test", "secreto456"))
        val picture = main.findViewById<ImageView>(R.id.userImage)
        waitUntil("the logo") { picture.drawable != null }
        val logo = ContextCompat.getDrawable(main, R.drawable.logo) as BitmapDrawable
        assertTrue((picture.drawable as BitmapDrawable).bitmap.sameAs(logo.bitmap))
    }

    @Test
    fun refreshDownloadsTheUserDataAgainUnderAProgressDialogAndRebuildsTheMenu() {
        val main = openMain(logIn())
        // Deleting item "2" makes the refresh prove that it downloads the items again: afterwards
        // 2 items are stored and the menu has 4 entries.
        DaoHelper.session.appMenuItemDao.deleteByKey("2")
        nav(main).menu.performIdentifierAction(R.id.navRefresh, 0)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Refrescando", dialog.titleView.text)
        // The progress dialog closing marks the end of the refresh.
        waitUntil("the refresh") { !dialog.isShowing }
        assertEquals(2, DaoHelper.session.appMenuItemDao.loadAll().size)
        assertEquals(4, nav(main).menu.size())
        assertEquals("Todos los reportes", nav(main).menu.findItem(1).title)
    }

    @Test
    fun logoutClearsTheSessionTheCacheAndTheDatabaseAndReturnsToLogin() {
        val main = openMain(logIn())
        // A planted cache file, whose removal shows that the cache directory was cleared.
        val cached = File(main.cacheDir, "photo.jpg").apply { writeText("x") }
        nav(main).menu.performIdentifierAction(R.id.navLogout, 0)
        // 250 ms of main-looper time lets the logout finish the activity and start LoginActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(Session.getInstance().accessToken)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("access_token"))
        waitUntil("the cache and the database to be cleared") {
            // The database may still be clearing while it is counted, so a throwing count is
            // treated as "not yet cleared". A zero sum needs both the report and the user tables
            // empty.
            runCatching { !cached.exists() && DaoHelper.session.reportDao.count() + DaoHelper.session.userDao.count() == 0L }.getOrDefault(false)
        }
    }

    @Test
    fun synchronizeSchedulesOneSyncForEachReportBeingSent() {
        val main = openMain(logIn())
        val sending = DaoHelper.session.reportDao.loadAll().take(2)
        for (report in sending) {
            report.isSyncing = true
            DaoHelper.session.reportDao.saveInTx(report)
        }
        // Two taps still schedule one job per syncing report. The set comparison together with the
        // size of 2 rules out duplicate jobs for the same reportId.
        repeat(2) { shadowOf(main).clickMenuItem(R.id.action_synchronize) }
        assertEquals("Sincronizando Reportes", ShadowToast.getTextOfLatestToast())
        val scheduled = JobManager.instance().getAllJobRequestsForTag(ReportSyncJob.TAG)
        assertEquals(sending.map { it.id }.toSet(), scheduled.map { it.extras.getString("reportId", null) }.toSet())
        assertEquals(2, scheduled.size)
    }
}
