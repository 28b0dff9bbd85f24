/*
 * Runs the background sync of one report. scheduleSyncJob queues a job that carries the report id,
 * and syncReports requeues one job for each report flagged as syncing. onRunJob does the work when
 * the job library starts the job: it loads the report, uploads its pending images, then sends the
 * report itself. It blocks on a CountDownLatch after each stage so the async callbacks finish
 * before a Result is returned. Any failed image or request yields RESCHEDULE, and full success
 * posts a ReportSyncEvent.
 */
package com.renvinix.echeckit.jobs

import android.os.Build

import com.renvinix.echeckit.events.ReportSyncEvent
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.models.ReportDao
import com.renvinix.echeckit.network.RestAdapter
import com.renvinix.echeckit.utils.DaoHelper
import com.renvinix.echeckit.utils.ImageUtils
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat

import es.dmoral.toasty.Toasty

import java.util.concurrent.CountDownLatch

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Clase utilitaria para el proceso de sincronización en segundo plano de la denuncia
 */
class ReportSyncJob : Job() {
    companion object {
        const val TAG: String = "report_sync_job"
        /**
         * Método que crea y agenda el trabajo en segundo plano para la sincronización de la denuncia
         * @param reportId ID de la denuncia a sincronizar
         */
        fun scheduleSyncJob(reportId: String) {
            // Upper bound of the execution window. It is 365 × 24 × 60 × 60 × 1000 =
            // 31,536,000,000 ms on Lollipop and later, and 10,000 ms before it. The window opens
            // 500 ms after scheduling.
            val intervalMs: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 365L * 24 * 60 * 60 * 1000 else 10000
            val extras: PersistableBundleCompat = PersistableBundleCompat()
            extras.putString("reportId", reportId)
            // The job waits for a connected network. Each RESCHEDULE result retries after a
            // backoff that starts at 5000 ms and grows exponentially.
            JobRequest.Builder(TAG)
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setBackoffCriteria(5000, JobRequest.BackoffPolicy.EXPONENTIAL)
                    .setRequiresDeviceIdle(false)
                    .setExecutionWindow(500, intervalMs)
                    .setRequirementsEnforced(true)
                    .setExtras(extras)
                    .build()
                    .schedule()
        }

        /**
         * Método que crea y agenda todos los trabajos de sincronización en segundo plano para las denuncias no sincronizadas
         */
        fun syncReports() {
            val query = DaoHelper.session.reportDao.queryBuilder()
            query.where(ReportDao.Properties.IsSyncing.eq(true))
            val reports = query.list()
            // Jobs with this tag are cancelled before requeuing, so each flagged report ends up
            // with one fresh job. With no flagged reports this call only cancels.
            JobManager.instance().cancelAllForTag(ReportSyncJob.TAG)
            for (report in reports) {
                scheduleSyncJob(report.id)
            }
        }
    }

    /**
     * Método que define el proceso a realizar en segundo plano para la sincronización de una denuncia
     * @param params Parámetros incluidos en el trabajo (ID del reporte)
     */
    override fun onRunJob(params: Params): Result {
        // Sets up the DAO session from the job context before any load below uses it.
        DaoHelper.initialize(context)

        val reportId = params.extras.getString("reportId", null)
        // FAILURE, unlike RESCHEDULE, is not retried, so a job with no id or with a report that no
        // longer exists ends here.
        if (reportId == null)
            return Result.FAILURE

        var anyError = false

        var report = DaoHelper.session.reportDao.load(reportId)
        if (report == null) {
            return Result.FAILURE
        }
        // A report whose isSyncing flag is already cleared has nothing left to send, so the job
        // counts as done.
        if (!report.isSyncing) {
            return Result.SUCCESS
        }

        val images = report.images.filter { image -> !image.uploaded }

        // One count per pending image. With no pending images the count is zero and await returns
        // at once.
        var countDownLatch = CountDownLatch(images.size)
        for (image in images) {
            ImageUtils.saveImage(context, image, object : ImageUtils.SaveImageCallback {
                override fun onImageSaved(success: Boolean) {
                    if (!success) {
                        anyError = true
                    }
                    countDownLatch.countDown()
                }
            })
        }

        try {
            countDownLatch.await()
        } catch (e: InterruptedException) {
            return Result.RESCHEDULE
        }

        // The report is only sent once every pending image saved; a single failure retries the
        // whole job.
        if (anyError) {
            return Result.RESCHEDULE
        }

        anyError = false
        // The same flag and a fresh one-count latch are reused to wait for the single report
        // request.
        countDownLatch = CountDownLatch(1)

        val reportCall: Call<Report>
        if (report.isDraft) {
            reportCall = RestAdapter.getInstance().api.createReport(report)
        } else {
            reportCall = RestAdapter.getInstance().api.updateReport(report.id, report)
        }

        // Before the call runs, the report moves to the next state of its first outgoing
        // transition and is marked finished. Its previous state is put back in both error paths.
        val oldState = report.state
        val trans = report.state.outgoingTransitions[0]
        val newState = trans.nextState
        report.state = newState
        report.finished = true

        reportCall.enqueue(object : Callback<Report> {
            override fun onResponse(call: Call<Report>?, response: Response<Report>) {
                if (response.isSuccessful) {
                    // On success it is the server's copy, not the local report, that is marked
                    // unmodified and non-draft and then stored.
                    val savedReport = response.body()
                    savedReport!!.modified = false
                    savedReport.isDraft = false
                    DaoHelper.session.reportDao.saveInTx(response.body())
                } else {
                    anyError = true
                    Toasty.info(context, "On response unsuccessful").show()
                    report.state = oldState
                }
                countDownLatch.countDown()
            }

            override fun onFailure(call: Call<Report>, t: Throwable) {
                report.state = oldState
                anyError = true
                countDownLatch.countDown()
            }
        })

        try {
            countDownLatch.await()
        } catch (e: InterruptedException) {
            return Result.RESCHEDULE
        }

        if (anyError) {
            return Result.RESCHEDULE
        }

        // Listeners hear of the sync only after both stages succeeded.
        EventBus.getDefault().post(ReportSyncEvent(reportId))
        return Result.SUCCESS
    }
}
