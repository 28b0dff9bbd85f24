/*
 * Tests of PdfActivity: polling until a report's PDF exists, showing it, moving the report to
 * another state through the speed dial, and the retry paths when polling or downloading fails.
 * SyncHarness supplies main, draftToSend, runSyncJob and rowText. The PDF screen is built with
 * Robolectric, either from the intent the list starts or from a hand-made intent. The main looper
 * is advanced 3 s at a time so that each scheduled poll fires. The last part serves raw HTTP from
 * a local socket to check that a cut-off download is fetched again whole.
 */
package com.renvinix.echeckit

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renvinix.echeckit.models.ReportDao
import com.renvinix.echeckit.report.PdfActivity
import com.renvinix.echeckit.report.ReportActivity
import com.renvinix.echeckit.utils.DaoHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread

class PdfTest : SyncHarness() {
    /** Lets PdfActivity's next poll, 3 s away, go out. */
    private fun nextPoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    @Test
    fun sentReportPdfIsPolledShownAndSpeedDialMovesItOn() {
        main = openMain(logIn())
        // The draft is sent by running the sync job, so its list row changes to "Enviado" before
        // it is opened.
        val report = draftToSend()
        runSyncJob()
        waitUntil("the row refreshed") { rowText(0, R.id.report_state) == "Enviado" }
        main.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The intent is captured so the screen's result can be handed back to main later.
        val open = shadowOf(main).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(PdfActivity::class.java, open).setup()
        val pdf = screen.get()
        // The next button stays hidden on this path; the second test opens the screen with a
        // position extra and taps it.
        assertEquals(View.GONE, pdf.findViewById<View>(R.id.nextButton).visibility)

        // The lifecycle is cycled before the first poll, so polling has to survive a trip to the
        // background.
        screen.pause().stop().restart().resume() // sent to the background before the poll, then back
        nextPoll()
        val pdfView = pdf.findViewById<View>(R.id.pdfView)
        waitUntil("the PDF shown") { pdfView.visibility == View.VISIBLE }
        // After a successful poll the stored report is marked pdfUploaded.
        assertTrue(DaoHelper.session.reportDao.load(report.id).pdfUploaded)

        val fab = pdf.findViewById<ViewGroup>(R.id.fab)
        // Child 1 of the fab opens the speed dial. Child 0 holds its rows, each with a label at
        // index 0 and a button at index 1. single() fails unless exactly one row reads "Rechazar".
        fab.getChildAt(1).performClick()
        val rows = fab.getChildAt(0) as ViewGroup
        val rejectRow = (0 until rows.childCount).map { rows.getChildAt(it) as ViewGroup }
                .single { (it.getChildAt(0) as TextView).text == "Rechazar" }
        rejectRow.getChildAt(1).performClick()
        val moved = DaoHelper.session.reportDao.load(report.id)
        // Rejecting moves the report to "Rechazo", marks it modified and finishes with RESULT_OK.
        assertEquals("Rechazo", moved.state.name)
        assertTrue(moved.modified)
        assertTrue(pdf.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pdf).resultCode)

        // Given that result, the list opens ReportActivity for the same reportId.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(pdf).resultIntent)
        val reopened = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ReportActivity::class.java.name, reopened.component!!.className)
        assertEquals(report.id, reopened.getStringExtra("reportId"))
    }

    @Test
    fun pdfThatCannotBeHadOffersRetryAndOneTransitionGoesOnByTheNextButton() {
        main = openMain(logIn())
        val approved = DaoHelper.session.reportDao.queryBuilder().where(ReportDao.Properties.StateId.eq("3")).list().first()
        val pdf = Robolectric.buildActivity(PdfActivity::class.java,
                Intent().putExtra("reportId", approved.id).putExtra("position", 4)).setup().get()
        assertEquals(View.GONE, pdf.findViewById<View>(R.id.fab).visibility)
        val retry = pdf.findViewById<View>(R.id.retryButton)
        // Each check advances one poll interval, so the loop runs through the polls until the
        // generation error and the retry button appear.
        waitUntil("the error after the polls") { nextPoll(); retry.visibility == View.VISIBLE }
        assertEquals("Ha ocurrido un error al intentar generar el PDF.", pdf.findViewById<TextView>(R.id.loadingText).text)
        retry.performClick()
        // Retry puts the screen back into its loading state: progress shown, error text hidden.
        assertEquals(View.VISIBLE, pdf.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.INVISIBLE, pdf.findViewById<View>(R.id.textContainer).visibility)
        // Next finishes with the reportId and the position, and leaves the state at "3".
        pdf.findViewById<View>(R.id.nextButton).performClick()
        assertTrue(pdf.isFinishing)
        assertEquals(approved.id, shadowOf(pdf).resultIntent.getStringExtra("reportId"))
        assertEquals(4, shadowOf(pdf).resultIntent.getIntExtra("position", 0))
        assertEquals("3", DaoHelper.session.reportDao.load(approved.id).stateId)

        val sent = DaoHelper.session.reportDao.queryBuilder().where(ReportDao.Properties.StateId.eq("2")).list().first()
        // With the server stopped, a sent report's download fails, and its message differs from
        // the poll failure's.
        server.stop()
        val failed = Robolectric.buildActivity(PdfActivity::class.java, Intent().putExtra("reportId", sent.id)).setup().get()
        waitUntil("the download error") { failed.findViewById<View>(R.id.retryButton).visibility == View.VISIBLE }
        assertEquals("Ha ocurrido un error al cargar el PDF", failed.findViewById<TextView>(R.id.loadingText).text)
        // A poll that fails offers the retry as well.
        val unpolled = Robolectric.buildActivity(PdfActivity::class.java, Intent().putExtra("reportId", approved.id)).setup().get()
        // The same stopped server makes an approved report's polls fail, which also ends in the
        // retry button.
        waitUntil("the poll error") { nextPoll(); unpolled.findViewById<View>(R.id.retryButton).visibility == View.VISIBLE }

        // A download cut off midway is not kept: the retry fetches the file whole.
        val host = ServerSocket(0)
        // Serves two connections in order. The first announces a chunk of 0x400 bytes but sends 2
        // before the socket closes. The second sends a complete body whose Content-Length of 20
        // matches "%PDF-1.4 /Type /Page". Each connection's request is read, up to 4096 bytes,
        // before the reply is written.
        thread {
            for (reply in listOf("Transfer-Encoding: chunked\r\n\r\n400\r\n%P", "Content-Length: 20\r\n\r\n%PDF-1.4 /Type /Page"))
                host.accept().use { it.getInputStream().read(ByteArray(4096)); it.getOutputStream().write("HTTP/1.1 200 OK\r\n$reply".toByteArray()) }
        }
        // The sent report is pointed at the local socket and marked uploaded, the state the first
        // test reaches after polling, so the screen downloads from this URL.
        DaoHelper.session.reportDao.saveInTx(sent.apply { this.pdf = "http://127.0.0.1:${host.localPort}/cut.pdf"; pdfUploaded = true })
        val cut = Robolectric.buildActivity(PdfActivity::class.java, Intent().putExtra("reportId", sent.id)).setup().get()
        waitUntil("the cut download") { cut.findViewById<View>(R.id.retryButton).visibility == View.VISIBLE }
        cut.findViewById<View>(R.id.retryButton).performClick()
        // The retry takes the second, whole reply; the PDF can only be shown if the cut-off first
        // file was not kept.
        waitUntil("the whole PDF") { cut.findViewById<View>(R.id.pdfView).visibility == View.VISIBLE }
        // Closing the socket also ends the serving thread once both replies have gone out.
        host.close()
    }
}
