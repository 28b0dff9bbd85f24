package com.renvinix.echeckit

import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import com.evernote.android.job.v21.PlatformJobService
import com.renvinix.echeckit.jobs.ReportSyncJob
import com.renvinix.echeckit.models.Image
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.utils.DaoHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Steps shared by the sync, PDF and session tests on the main screen: sending a new report from the
 * list, and running its sync job as android-job's PlatformJobService does.
 */
abstract class SyncHarness : Harness() {
    lateinit var main: MainActivity

    /** The text of view [id] in the list row at [position], after a layout pass of the list. */
    fun rowText(position: Int, id: Int): CharSequence? {
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(id)?.text
    }

    /**
     * A new draft from the list's create button, with a photo, saved to be sent as SectionFragment's
     * save does, which schedules its sync job.
     */
    fun draftToSend(): Report {
        main.findViewById<View>(R.id.rTodes).performClick() // the tab of the reports the user created
        main.findViewById<View>(R.id.fab).performClick()
        val id = shadowOf(main).nextStartedActivityForResult.intent.getStringExtra("reportId")
        val report = DaoHelper.session.reportDao.load(id)
        val photo = File.createTempFile("JPEG_", ".jpg", main.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        photo.writeBytes(ByteArray(2048) { it.toByte() })
        DaoHelper.session.imageDao.insertInTx(Image(UUID.randomUUID().toString(), photo.path, null, "Fachada",
                true, false, id, report.stateId))
        report.isSyncing = true
        report.modified = true
        DaoHelper.session.reportDao.saveInTx(report)
        ReportSyncJob.scheduleSyncJob(id)
        return report
    }

    /** Runs the pending sync job on a worker thread, while this thread idles the main looper. */
    fun runSyncJob(): Job.Result {
        val request = JobManager.instance().getAllJobRequestsForTag(ReportSyncJob.TAG).single()
        val service = Robolectric.buildService(PlatformJobService::class.java).create().get()
        var result: Job.Result? = null
        thread {
            val common = JobProxy.Common(service, JobCat("SyncHarness"), request.jobId)
            result = common.executeJobRequest(common.getPendingRequest(true, true)!!, null)
        }
        waitUntil("the sync job") { result != null }
        return result!!
    }
}

class SyncTest : SyncHarness() {
    @Test
    fun sentDraftUploadsItsPhotoMovesOnAndRefreshesItsRow() {
        main = openMain(logIn())
        val report = draftToSend()
        assertEquals("Borrador (Enviando)", rowText(0, R.id.report_state))

        assertEquals(Job.Result.SUCCESS, runSyncJob())
        val image = report.images.single()
        assertTrue(image.uploaded)
        assertTrue(File(main.filesDir, "s3/YOUR_S3_BUCKET/" + image.url.substringAfterLast('/')).exists())
        val sent = server.reports().first()
        assertEquals(report.id, sent["id"].asString)
        assertEquals("2", sent.getAsJsonObject("attributes")["state_id"].asString)
        assertEquals(1, sent.getAsJsonObject("relationships").getAsJsonObject("images").getAsJsonArray("data").size())
        val stored = DaoHelper.session.reportDao.load(report.id)
        assertEquals("Enviado", stored.state.name)
        assertFalse(stored.isDraft || stored.isSyncing || stored.modified)
        waitUntil("the row refreshed") { rowText(0, R.id.report_state) == "Enviado" }
        assertTrue(JobManager.instance().getAllJobRequestsForTag(ReportSyncJob.TAG).isEmpty())
    }

    @Test
    fun missingPhotoOrUnreachableServerReschedulesAndKeepsTheDraft() {
        main = openMain(logIn())
        val report = draftToSend()
        val photo = File(report.images.single().path)
        val bytes = photo.readBytes()
        photo.delete()
        assertEquals(Job.Result.RESCHEDULE, runSyncJob())
        assertFalse(report.images.single().uploaded)

        photo.writeBytes(bytes)
        server.stop()
        assertEquals(Job.Result.RESCHEDULE, runSyncJob())
        assertTrue(report.images.single().uploaded)
        val kept = DaoHelper.session.reportDao.load(report.id)
        assertEquals("1", kept.stateId)
        assertTrue(kept.isDraft && kept.isSyncing)
        assertEquals(2, JobManager.instance().getAllJobRequestsForTag(ReportSyncJob.TAG).single().failureCount)
    }
}
