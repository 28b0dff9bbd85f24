/*
 * Shows the generated PDF of a locally stored report and lets the user move the report on to a
 * next state. onCreate loads the report by the "reportId" extra, sets up the speed-dial FAB or the
 * next button from the report's outgoing transitions, then calls checkPdfUploaded. That method
 * polls the server every 3000 ms through the Runnable kept in runnable, until the report has
 * pdfUploaded and a pdf URL or MAX_RETRIES polls have gone by. loadPdf then runs DownloadTask,
 * which stores the file in the external cache and returns it to onPdfDownloaded on the UI thread.
 * onStop, onStart and onDestroy remove and re-post the pending poll.
 */
package com.renvinix.echeckit.report

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import com.renvinix.echeckit.R
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.models.State
import com.renvinix.echeckit.network.RestAdapter
import com.renvinix.echeckit.utils.DaoHelper
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import es.dmoral.toasty.Toasty
import io.github.kobakei.materialfabspeeddial.FabSpeedDialMenu
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class PdfActivity : AppCompatActivity() {
    // The views of R.layout.activity_pdf, found by id.
    private val pdfView: com.github.barteksc.pdfviewer.PDFView get() = findViewById(R.id.pdfView)
    private val progressBar: View get() = findViewById(R.id.progressBar)
    private val textContainer: View get() = findViewById(R.id.textContainer)
    private val loadingText: android.widget.TextView get() = findViewById(R.id.loadingText)
    private val retryButton: View get() = findViewById(R.id.retryButton)
    private val nextButton: View get() = findViewById(R.id.nextButton)
    private val fab: io.github.kobakei.materialfabspeeddial.FabSpeedDial get() = findViewById(R.id.fab)
    private val toolbar: android.support.v7.widget.Toolbar get() = findViewById(R.id.toolbar)

    /**
     * Limits polls per attempt: numRetries goes 0→1→2→3 over three polls, and the fourth
     * checkPdfUploaded call sees 3 >= 3 and shows the generation error.
     */
    private val MAX_RETRIES = 3
    /**
     * Raised once per poll in checkPdfUploaded and set back to 0 only by the retry button.
     */
    private var numRetries = 0

    // Same instance for posting and removing, so pending polls can be cancelled
    private val handler = Handler()

    /**
     * A null file means the download or a poll failed, so the error text and retry button are shown
     * instead of the viewer.
     */
    public fun onPdfDownloaded(file: File?) {
        if (file != null) {
            Timber.d("Success: " + file.getAbsolutePath())

            progressBar.visibility = View.GONE
            textContainer.visibility = View.GONE

            // The viewer stays hidden until loadComplete, so a file that fails to parse shows only
            // the error toast.
            pdfView.fromFile(file)
                    .onLoad(object : OnLoadCompleteListener {
                        override fun loadComplete(nbPages: Int) {
                            pdfView.visibility = View.VISIBLE
                        }
                    }
                    )
                    .onError(object : OnErrorListener {
                        override fun onError(t: Throwable) {
                            Toasty.error(this@PdfActivity, t.message.toString()).show()
                        }
                    })
                    .spacing(0) // in dp
                    .load()
        } else {
            // Error
            Timber.d("Error")
            progressBar.visibility = View.INVISIBLE
            textContainer.visibility = View.VISIBLE
            loadingText.text = "Ha ocurrido un error al cargar el PDF"
            retryButton.visibility = View.VISIBLE
        }
    }

    /**
     * Non-null while a poll is waiting to run; cleared by the Runnable itself when it fires.
     */
    private var runnable: Runnable? = null

    /**
     * Drops a poll that is still waiting in the handler queue; onStart sends it again. A network
     * call that was already enqueued is not affected.
     */
    override fun onStop() {
        if (runnable != null) {
            handler.removeCallbacks(runnable)
        }
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        // The poll that onStop dropped, or that was made while stopped, goes out once the screen
        // shows again.
        if (runnable != null) {
            // Uses the same 3000 ms delay as checkPdfUploaded, so a resumed poll waits a full
            // interval again.
            handler.postDelayed(runnable, 3000)
        }
    }

    override fun onDestroy() {
        if (runnable != null) {
            handler.removeCallbacks(runnable)
        }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pdf)

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val reportId = intent.getStringExtra("reportId")

        // The report must exist locally, because its state is read right away without a null
        // check.
        val report = DaoHelper.session.reportDao.load(reportId)

        // A report that is not editable, or has no outgoing transitions, gets neither control, so
        // it can only be viewed.
        if (!report.state.editable || report.state.outgoingTransitions.isEmpty()) {
            fab.visibility = View.GONE
            nextButton.visibility = View.GONE
        } else {
            if (report.state.outgoingTransitions.size > 1) {
                // Multiple transitions
                nextButton.visibility = View.GONE
                fab.visibility = View.VISIBLE
                val popupMenu = FabSpeedDialMenu(this)
                // Maps each transition's label to its target state; two transitions with the same
                // name leave only the later one in the map.
                val stateHashMap = HashMap<CharSequence, State>()
                for (stateTransition in report.state
                        .outgoingTransitions) {
                    popupMenu.add(stateTransition.name)
                            .setIcon(android.R.drawable.ic_menu_edit)
                    stateHashMap[stateTransition.name] = stateTransition.nextState
                }
                fab.setMenu(popupMenu)
                // The clicked mini FAB's label text is the key into stateHashMap; the new state is
                // saved with modified set before the activity returns its result.
                fab.addOnMenuItemClickListener { miniFab, label, itemId ->
                    report.state = stateHashMap[label!!.text]
                    report.modified = true

                    DaoHelper.session.reportDao.saveInTx(report)

                    openReport(reportId)


                }

            } else {
                // Only one transition
                fab.visibility = View.GONE
                // With a single transition this only returns the result; the report's state is not
                // changed here.
                nextButton.setOnClickListener({ view -> openReport(reportId) })
            }
        }

        // Starts a fresh attempt of up to MAX_RETRIES polls. The check uses the report loaded in
        // onCreate, not one fetched by a later poll.
        retryButton.setOnClickListener({
            numRetries = 0
            if (report.pdfUploaded && report.pdf != null)
                loadPdf(report)
            else
                checkPdfUploaded(report)


        })

        checkPdfUploaded(report)

    }


    /**
     * Passes back the "position" extra from the starting intent, or 0 if there was none, alongside
     * the report id.
     */
    private fun openReport(reportId: String) {
        val returnIntent = Intent()
        returnIntent.putExtra("reportId", reportId)
        returnIntent.putExtra("position", intent.getIntExtra("position", 0))
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    internal fun checkPdfUploaded(report: Report) {
        // Reached after MAX_RETRIES polls have gone by without the report showing an uploaded PDF
        // with a URL.
        if (numRetries >= MAX_RETRIES) {
            runOnUiThread(
                    {
                        progressBar.visibility = View.INVISIBLE
                        textContainer.visibility = View.VISIBLE
                        loadingText.text = "Ha ocurrido un error al intentar generar el PDF."
                        retryButton.visibility = View.VISIBLE
                    })
        } else if (!report.pdfUploaded || report.pdf == null) {
            numRetries++
            runOnUiThread(
                    {
                        progressBar.visibility = View.VISIBLE
                        textContainer.visibility = View.INVISIBLE

                    })
            // Kept in a field until it runs, so onStop and onDestroy can remove it from the handler
            // and onStart can post it again.
            runnable = Runnable {
                // Cleared before the call goes out, so a later onStart does not post a poll that
                // has already run.
                runnable = null
                val call = RestAdapter.getInstance().api.getReport(report.id, "state")
                call.enqueue(
                        object : Callback<Report> {
                            override fun onFailure(call: Call<Report>, t: Throwable) {
                                Toasty.error(this@PdfActivity, t.localizedMessage).show()
                                onPdfDownloaded(null)
                            }

                            override fun onResponse(call: Call<Report>, response: Response<Report>) {
                                if (response.isSuccessful) {
                                    val newReport = response.body()
                                    // The fetched report is written locally only once its PDF is
                                    // uploaded; either way it is checked again, which loads the
                                    // PDF or schedules the next poll.
                                    if (newReport!!.pdfUploaded)
                                        DaoHelper.session.reportDao.saveInTx(newReport)
                                    // Continues the chain: this call either downloads, polls again
                                    // or shows the error once the limit is reached.
                                    checkPdfUploaded(newReport)
                                } else {
                                    Toasty.error(this@PdfActivity, "Error de servidor").show()
                                    onPdfDownloaded(null)
                                }
                            }

                        })

            }
            // Posted only while the screen is started: onStart posts the first one and any made while
            // stopped, and one made after onDestroy never goes out.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                handler.postDelayed(runnable, 3000)
            }
        } else {
            Timber.d(report.pdf)
            loadPdf(report)

        }
    }

    /**
     * Shows the progress bar while DownloadTask runs; its result comes back through
     * onPdfDownloaded.
     */
    private fun loadPdf(report: Report) {
        textContainer.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
        val downloadTask = DownloadTask(WeakReference(this@PdfActivity))

        downloadTask.execute(report.pdf)
    }


    /**
     * Every menu item, the home-as-up arrow included, just closes the screen without setting a
     * result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

    /**
     * Holds the activity only weakly, so a finished download for a destroyed activity is dropped
     * in onPostExecute.
     */
    private class DownloadTask
    constructor(val contextRef: WeakReference<PdfActivity>) : AsyncTask<String, Int, File>() {

        private var mWakeLock: PowerManager.WakeLock? = null

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun onPostExecute(result: File?) {
            val activity = contextRef.get()
            if (activity != null) {
                activity.onPdfDownloaded(result)
            }
        }

        override fun doInBackground(vararg sUrl: String): File? {
            var input: InputStream? = null
            var output: OutputStream? = null
            var connection: HttpURLConnection? = null
            // Without a live activity there is no cache directory to write to, so the task yields
            // null.
            val context = contextRef.get() ?: return null
            val path = sUrl[0]
            val parts = path.split("/")
            // The cache file is named after the last URL path segment, so "…/docs/r1.pdf" is
            // stored as r1.pdf.
            var fileName = parts[parts.size - 1]

            val outputFile = context.externalCacheDir.absolutePath + "/" + fileName
            var file: File? = File(outputFile)

            // A file already cached under that name is reused with no network request.
            if (file!!.exists()) {
                return file
            }

            try {
                val url = URL(sUrl[0])
                connection = url.openConnection() as HttpURLConnection
                connection.connect()

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                val fileLength = connection.getContentLength()

                // download the file
                input = connection.getInputStream()
                // The bytes go to a side file that takes the cache name only once complete, so a
                // download that is cancelled or cut off is never reused.
                output = FileOutputStream("$outputFile.part")

                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                val data = ByteArray(4096)
                var total: Long = 0
                var count: Int
                count = input!!.read(data)
                while (count > -1) {
                    // allow canceling
                    if (isCancelled) {
                        input.close()
                        return null
                    }
                    // Progress is a percentage of the reported length: 2048 of 8192 bytes gives
                    // 25; it is skipped when the server sends no length.
                    total += count.toLong()
                    // publishing the progress....
                    if (fileLength > 0)
                    // only if total length is known
                        publishProgress((total * 100 / fileLength).toInt())
                    output.write(data, 0, count)
                    count = input.read(data)
                }
                // Only a fully copied download reaches the rename into the cached name.
                file = File(outputFile)
                File("$outputFile.part").renameTo(file)
            } catch (e: Exception) {
                // Any failure, whether a bad URL, a connection error or an I/O error, ends as
                // null, which onPdfDownloaded shows as the load error.
                file = null
            } finally {
                // Runs on every exit path, including early returns, so the streams and connection
                // are released.
                try {
                    if (output != null)
                        output.close()
                    if (input != null)
                        input.close()
                } catch (ignored: IOException) {
                }

                if (connection != null)
                    connection.disconnect()
            }

            return file
        }

    }
}
