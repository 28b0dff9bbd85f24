/*
 * Robolectric tests of the main screen's report list, run against the login and server that
 * MainHarness supplies. Each test logs in and opens MainActivity. It then reads the adapter's
 * mReports and the recycler's view holders through the helpers at the top, taps views, and idles
 * the main looper's clock so that layout passes and posted work run. The tests cover ordering and
 * tab filtering, pull to refresh, taps on rows, the empty list, paging with retry, and the draft's
 * delete icon and create button. Stored state is checked through DaoHelper.session, the DAO
 * session the screen also writes to.
 */
package com.renvinix.echeckit

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import com.renvinix.echeckit.models.Image
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.report.PdfActivity
import com.renvinix.echeckit.report.ReportActivity
import com.renvinix.echeckit.utils.DaoHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

class ReportListTest : MainHarness() {
    /**
     * Reads the adapter's live list on every call, so each check sees the latest reload or tab
     * change; the !! fails the test if the list has no adapter yet.
     */
    private fun rows(main: MainActivity): List<Report> = list(main).mAdapter!!.mReports
    private fun row(main: MainActivity, position: Int): View =
            main.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(position).itemView
    /**
     * In the paging test the first page fills positions 0 to 29, so position 30 is the row after
     * them; the safe calls give null until that row is laid out, which lets waitUntil poll it.
     */
    private fun retry(recycler: RecyclerView) = recycler.findViewHolderForAdapterPosition(30)?.itemView?.findViewById<View>(R.id.loading_text)
    /**
     * Advances the paused main looper's clock by ms and runs every task due by then; with the
     * default of zero it runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Unsynced reports first, then the newest first. */
    private fun assertOrdered(reports: List<Report>) =
            assertEquals(reports.sortedWith(compareBy<Report> { it.synced }.thenByDescending { it.updatedAt }), reports)

    @Test
    fun storedAndServerReportsShowUnsyncedFirstNewestFirstAndTheTabsFilterThem() {
        val main = openMain(logIn())
        assertEquals(15, rows(main).size)
        // The default user has id "1", and every row of the first tab is assigned to that user and
        // created by someone else.
        assertTrue(rows(main).all { it.assignedUserId == "1" && it.creatorId != "1" })
        assertOrdered(rows(main))

        main.findViewById<View>(R.id.fab).performClick()
        val draft = shadowOf(main).nextStartedActivity
        assertEquals(ReportActivity::class.java.name, draft.component!!.className)
        // The create button stored a draft whose id went to ReportActivity; the rTodes tab lists
        // reports created by user "1", and the unsynced draft sorts first among 16.
        main.findViewById<View>(R.id.rTodes).performClick()
        assertEquals(draft.getStringExtra("reportId"), rows(main)[0].id)
        assertEquals(16, rows(main).size)
        assertTrue(rows(main).all { it.creatorId == "1" })
        assertOrdered(rows(main))
        // Back on rMine the count is 15 again, so the draft stays out of that tab.
        main.findViewById<View>(R.id.rMine).performClick()
        assertEquals(15, rows(main).size)
    }

    @Test
    fun pullToRefreshReloadsTheListAndKeepsTheReportsBeingSent() {
        val main = openMain(logIn())
        // The first row is flagged as being sent and given a local value for attribute "1" before
        // it is saved, so the reload finds a stored report that the server's copy must not
        // overwrite.
        val sending = rows(main)[0]
        sending.saveValueInDynamicAttribute("1", "Local editado")
        sending.isSyncing = true
        sending.modified = true
        DaoHelper.session.reportDao.saveInTx(sending)

        // The listener that the pull gesture calls once its spinner has settled.
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // The listener is private to SwipeRefreshLayout, so reflection reads it and calls it
        // directly; isRefreshing is set first, as the gesture would set it, so its return to false
        // marks the end of the reload.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
                as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("the reload") { !swipe.isRefreshing }
        val kept = DaoHelper.session.reportDao.load(sending.id)
        assertTrue(kept.isSyncing)
        assertEquals("Local editado", kept.getStringValue("1"))
    }

    @Test
    fun aTapOpensTheReportOrItsPdfButNotWhileItIsBeingSent() {
        val main = openMain(logIn())
        idle()
        // Row 0 has showPdf false, so a tap on it opens ReportActivity; row 1 is finished and has
        // showPdf, so a tap on it opens PdfActivity with that report's id.
        assertFalse(rows(main)[0].state.showPdf)
        row(main, 0).performClick()
        assertEquals(ReportActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        idle(1000)
        assertTrue(rows(main)[1].finished && rows(main)[1].state.showPdf)
        row(main, 1).performClick()
        val pdf = shadowOf(main).nextStartedActivity
        assertEquals(PdfActivity::class.java.name, pdf.component!!.className)
        assertEquals(rows(main)[1].id, pdf.getStringExtra("reportId"))
        idle(1000)
        // The flag is set on the same object the adapter holds and is also saved; a tap on a
        // syncing report starts no activity and only shows the toast.
        DaoHelper.session.reportDao.saveInTx(rows(main)[2].apply { isSyncing = true })
        row(main, 2).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("Este reporte se está enviando", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEmptyListShowsItsTextAndTheEndOfTheListLoadsTheNextPageWithRetry() {
        // The supervisor account has no rows under the default tab, so the empty text shows;
        // rTodes then brings a full first page of 30 and hides it.
        val main = openMain(logIn("supervisor@echeckit.test", "secreto456"))
        val empty = main.findViewById<View>(R.id.noReportsText)
        assertEquals(0, rows(main).size)
        assertEquals(View.VISIBLE, empty.visibility)
        main.findViewById<View>(R.id.rTodes).performClick()
        assertEquals(30, rows(main).size)
        assertEquals(View.INVISIBLE, empty.visibility)
        // The list's view made again, as when the fragment comes back from the back stack, still pages.
        main.supportFragmentManager.beginTransaction().detach(list(main)).commitNow()
        main.supportFragmentManager.beginTransaction().attach(list(main)).commitNow()
        // The loading view going GONE shows that the reattached view has finished loading its
        // list.
        waitUntil("the list again") { main.findViewById<View>(R.id.reportListLoading).visibility == View.GONE }

        // With the server down, scrolling to the end asks for page two; the failure shows the
        // server's status text as a toast and makes the retry row visible.
        server.setDown(true)
        val recycler = main.findViewById<RecyclerView>(R.id.recycler_view)
        recycler.scrollToPosition(30)
        // Layout passes run on the frames that the clock brings.
        waitUntil("the retry row") { idle(20); retry(recycler)?.visibility == View.VISIBLE }
        assertEquals("Service Unavailable", ShadowToast.getTextOfLatestToast())
        server.setDown(false)
        // Once the server is back, a tap on the retry row loads page two, which adds 5 rows for 35
        // in all.
        retry(recycler)!!.performClick()
        waitUntil("the next page") { rows(main).size == 35 }

        // A report of page two edited here keeps its edit when that page comes again (the tabs start the list over).
        val (other, edited) = rows(main).takeLast(2)
        edited.saveValueInDynamicAttribute("1", "Local editado")
        DaoHelper.session.reportDao.saveInTx(edited.apply { modified = true })
        main.findViewById<View>(R.id.rMine).performClick()
        main.findViewById<View>(R.id.rTodes).performClick()
        recycler.scrollToPosition(34)
        // When page two comes in again and is saved, the DAO gives a new object for the other
        // report, which is what !== detects; the edited report must still hold its local value.
        waitUntil("page two again, stored anew") { idle(20); DaoHelper.session.reportDao.load(other.id) !== other }
        assertEquals("Local editado", DaoHelper.session.reportDao.load(edited.id).getStringValue("1"))
    }

    @Test
    fun theCreateButtonMakesADraftThatIsDeletedWithItsImagesAndShowsOnlyWhenTheReportTypeAllowsIt() {
        val intent = logIn()
        // The draft colour is changed before the main screen opens, so the list draws its rows
        // with it.
        val type = DaoHelper.session.reportTypeDao.loadAll().first()
        // A colour not 7 characters long draws the row's line in the accent colour, as it does the state's name.
        type.draftColor = "#999"
        DaoHelper.session.reportTypeDao.update(type)
        val main = openMain(intent)
        main.findViewById<View>(R.id.fab).performClick()
        main.findViewById<View>(R.id.rTodes).performClick()
        idle()
        val draft = rows(main)[0]
        assertEquals(ContextCompat.getColor(main, R.color.colorAccent), (row(main, 0).findViewById<View>(R.id.report_line).background as ColorDrawable).color)
        // A real file and an Image row tied to the draft's id let the test see that deleting the
        // draft removes both.
        val photo = File(main.getExternalFilesDir(null), "draft.jpg").apply { writeText("jpg") }
        DaoHelper.session.imageDao.insertInTx(Image("img-1", photo.path, null, "", false, false, draft.id, null))
        // Row 1 is not the draft and keeps delete_image INVISIBLE; only the draft's row shows it.
        assertEquals(View.INVISIBLE, row(main, 1).findViewById<View>(R.id.delete_image).visibility)
        val draftRow = row(main, 0)
        val delete = draftRow.findViewById<View>(R.id.delete_image)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        // A second tap, on the icon or the row, before the removal is laid out finds no row and does nothing.
        delete.performClick()
        draftRow.performClick()
        // After the delete, the photo file, all image rows, the stored report and the list entry
        // are gone.
        assertFalse(photo.exists())
        assertEquals(0L, DaoHelper.session.imageDao.count())
        assertNull(DaoHelper.session.reportDao.load(draft.id))
        assertFalse(rows(main).contains(draft))

        // With canCreateReports false, a main screen opened anew hides the create button.
        type.canCreateReports = false
        DaoHelper.session.reportTypeDao.update(type)
        assertEquals(View.GONE, openMain(intent).findViewById<View>(R.id.fab).visibility)
    }
}
