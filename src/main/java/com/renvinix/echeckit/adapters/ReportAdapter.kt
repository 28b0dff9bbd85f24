/*
 * Shows a paged list of reports in a RecyclerView, followed by one trailing row that shows a
 * spinner while more reports load or a retry text after a failed load. The fragment fills mReports
 * through setReports, addReports, insertReport and updateReport, and drives the trailing row with
 * setLoading and setError. Tapping a report opens either a PDF view or the report editor for a
 * result, and draft rows can be deleted together with their image files and database rows. Titles,
 * colors and state labels come from the first ReportType stored in the database.
 */
package com.renvinix.echeckit.adapters

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.renvinix.echeckit.R
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.models.ReportType
import com.renvinix.echeckit.report.PdfActivity
import com.renvinix.echeckit.report.ReportActivity
import com.renvinix.echeckit.report.ReportListFragment
import com.renvinix.echeckit.utils.DaoHelper
import com.mikepenz.iconics.view.IconicsImageView
import es.dmoral.toasty.Toasty
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * loadMoreListener may be null, in which case tapping the retry text only resets the trailing
 * row's flags and rebinds it.
 */
class ReportAdapter(internal val mFragment: ReportListFragment, private val loadMoreListener: LoadMoreListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Row i shows mReports[i] for every i below its size, and position mReports.size is always the
     * loading row, so every index passed to notify calls follows from this list.
     */
    internal var mReports: ArrayList<Report>
    private val reportType: ReportType

    /**
     * Shared by all report rows, so one tap blocks taps on every row until the delayed reset runs.
     */
    internal var isOpening: Boolean = false

    /**
     * isLoading decides whether the trailing row has any height, and hasError decides whether it
     * shows the retry text or the spinner.
     */
    private var isLoading: Boolean = false
    private var hasError: Boolean = false

    interface LoadMoreListener {
        fun loadMore()
    }

    init {
        this.mReports = ArrayList()
        // first() throws if no ReportType is stored, so the adapter cannot be built before one
        // exists.
        reportType = DaoHelper.session.reportTypeDao.loadAll().first()
    }

    fun setReports(reports: List<Report>) {
        mReports = ArrayList(reports)
        notifyDataSetChanged()
    }

    fun insertReport(report: Report) {
        mReports.add(0, report)
        notifyItemInserted(0)
    }

    /**
     * position must be a valid index into mReports; the fragment is told once the last report is
     * gone.
     */
    fun deleteReport(position: Int) {
        mReports.removeAt(position)
        notifyItemRemoved(position)
        if (numReports == 0)
            mFragment.onReportListEmpty()
    }

    /**
     * Loads a new entity by id and swaps it in; if no row holds that id, nothing changes.
     */
    fun updateReport(reportId: String) {
        val report = DaoHelper.session.reportDao.load(reportId)
        val pos = mReports.indexOfFirst { it.id == report.id }
        if (pos >= 0) {
            mReports[pos] = report
            notifyItemChanged(pos)
        }
    }

    internal class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class ReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun addReports(reports: List<Report>) {
        if (reports.isNotEmpty()) {
            val newReportStart: Int
            if (mReports.isEmpty()) {
                newReportStart = 0
            } else {
                // Skip the incoming reports up to and including the current last one
                val lastReportId = mReports[mReports.size - 1].id
                // If the last id is not among the incoming reports, indexOfLast gives -1 and all
                // of them are appended. Example: the list ends with "c" and the incoming page is
                // [b, c, d, e], so start is 2 and only d and e are added. If "c" is the incoming
                // last element, start equals the size and nothing is added.
                newReportStart = reports.indexOfLast { it.id == lastReportId } + 1
            }

            // Captured before addAll, because the new rows begin where the list ended.
            val currentNumRows = mReports.size

            val newReports = reports.subList(newReportStart, reports.size)
            mReports.addAll(newReports)

            notifyItemRangeInserted(currentNumRows, newReports.size)
        }
    }

    fun setError(error: Boolean) {
        if (error != hasError) {
            hasError = error
            // Index mReports.size is the trailing loading row.
            notifyItemChanged(mReports.size)
        }
    }

    /**
     * Starting a load always clears the error flag, but the row is only rebound when the loading
     * flag itself changes.
     */
    fun setLoading(loading: Boolean) {
        if (loading) {
            hasError = false
        }

        if (loading != isLoading) {
            isLoading = loading
            // The notification is posted to the calling thread's looper, so it runs after the
            // current message finishes; itemCount is read at that later time.
            Handler().post { notifyItemChanged(itemCount - 1) }
        }

    }

    /**
     * Unlike updateReport, this refreshes the entity already held in the list in place instead of
     * replacing it.
     */
    fun notifyReportChanged(reportId: String) {
        val pos = mReports.indexOfFirst { it.id == reportId }
        if (pos != -1) {
            DaoHelper.session.reportDao.refresh(mReports[pos])
            notifyItemChanged(pos)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        when (viewType) {
            VIEW_TYPE_REPORT -> {
                val inflater = LayoutInflater.from(parent.context)
                val itemView = inflater.inflate(R.layout.report_row, parent, false)
                val holder = ReportViewHolder(itemView)


                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (isOpening)
                            return


                        // Read at tap time rather than bind time, so the index reflects inserts
                        // and removals made since binding. A row being removed has no position.
                        val pos = holder.adapterPosition
                        if (pos == RecyclerView.NO_POSITION)
                            return
                        val report = mReports[pos]

                        // Reports being sent cannot be opened; a toast explains why.
                        if (report.isSyncing) {
                            Toasty.info(mFragment.context, "Este reporte se está enviando").show()
                            return
                        }



                        // Ignore further taps for a second to avoid opening the report twice
                        isOpening = true
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                isOpening = false
                            }
                        }, 1000)


                        // Finished reports whose state allows it open as a PDF, and all others
                        // open in the editor; the result code tells the fragment which screen
                        // returned. The position extra is the row index at tap time.
                        if (report.finished && report.state!!.showPdf) {
                            val intent = Intent(mFragment.context, PdfActivity::class.java)
                            intent.putExtra("reportId", report.id)
                            intent.putExtra("position", holder.adapterPosition)
                            mFragment.startActivityForResult(intent, ReportListFragment.REQUEST_PDF)
                        } else {
                            val intent = Intent(mFragment.context, ReportActivity::class.java)
                            intent.putExtra("reportId", report.id)
                            intent.putExtra("position", holder.adapterPosition)
                            mFragment.startActivityForResult(intent, ReportListFragment.REQUEST_NEW_REPORT)
                        }
                    }
                })

                // This icon is only visible on draft rows in the initial state that are not
                // syncing, as set during binding. The list entry is removed first, then the image
                // files, then the database rows, and only then is the view notified.
                holder.itemView.findViewById<IconicsImageView>(R.id.delete_image).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val pos = holder.adapterPosition
                        // A second tap before the removal is laid out finds no position.
                        if (pos == RecyclerView.NO_POSITION)
                            return
                        val report = mReports[pos]
                        mReports.removeAt(pos)

                        for (image in report.images) {
                            image.deleteFile()
                        }

                        // Both database deletes run in their own transactions, the images before
                        // the report that owns them.
                        DaoHelper.session.imageDao.deleteInTx(report.images)
                        DaoHelper.session.reportDao.deleteByKeyInTx(report.id)

                        notifyItemRemoved(pos)

                        if (numReports == 0)
                            mFragment.onReportListEmpty()
                    }
                })

                return holder
            }

            VIEW_TYPE_LOADING -> {
                val inflater = LayoutInflater.from(parent.context)
                val loadingView = inflater.inflate(R.layout.loading_row, parent, false)
                val loadingViewHolder = LoadingViewHolder(loadingView)

                // Marks the trailing row as loading without error and rebinds it to the spinner
                // before asking the listener for the next page.
                loadingViewHolder.itemView.findViewById<TextView>(R.id.loading_text).setOnClickListener {
                    isLoading = true
                    hasError = false
                    notifyItemChanged(mReports.size)
                    loadMoreListener?.loadMore()
                }

                return loadingViewHolder
            }

            else -> return null
        }
    }

    private fun setColor(textView: TextView, color: String?) {
        textView.setTextColor(colorOf(color))
    }

    /**
     * Only seven-character strings, the "#RRGGBB" form, are passed to parseColor; null or any
     * other length falls back to the accent color.
     */
    private fun colorOf(color: String?): Int {
        if (color == null || !(color.length == 7)) {
            return ContextCompat.getColor(mFragment.context, R.color.colorAccent)
        } else {
            return Color.parseColor(color)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)

        if (viewType == VIEW_TYPE_REPORT) {
            val report = mReports[position]
            val reportHolder = holder as ReportAdapter.ReportViewHolder

            var title: String
            var subtitle: String

            val titleField = reportType.titleField
            val subtitleField = reportType.subtitleField

            title = reportType.defaultTitle
            subtitle = reportType.defaultSubtitle

            // A field's entry is a map whose "value" key holds the text. If the field is unset or
            // missing from the report, the type's default title stays; a present field with a null
            // or empty value shows "Sin título".
            if (titleField != null && report.dynamicAttributes.get(titleField) != null) {
                val titleData = report.dynamicAttributes.get(titleField) as Map<String, *>

                if (titleData["value"] != null)
                    title = (titleData["value"] as String).capitalize()
                else
                    title = "Sin título"

                if (title.isEmpty())
                    title = "Sin título"
            }

            // Subtitles follow the same rules as titles, with their own default and fallback text.
            if (subtitleField != null && report.dynamicAttributes.get(subtitleField) != null) {
                val subtitleData = report.dynamicAttributes.get(subtitleField) as Map<String, *>

                if (subtitleData["value"] != null)
                    subtitle = (subtitleData["value"] as String).capitalize()
                else
                    subtitle = "Sin subtítulo"

                if (subtitle.isEmpty())
                    subtitle = "Sin subtítulo"
            }

            reportHolder.itemView.findViewById<TextView>(R.id.report_title).text = title
            reportHolder.itemView.findViewById<TextView>(R.id.report_subtitle).text = subtitle

            if (report.state != null) {
                val state = report.state!!

                var color = state.color
                var stateName = state.name

                // Draft reports still in the type's initial state show the delete icon unless
                // syncing, hide the date, and may take the type's draft color and name. Rows are
                // recycled, so both branches set the visibility of both views.
                if (report.isDraft && reportType.initialState!!.id == state.id) {
                    if (report.isSyncing) {
                        reportHolder.itemView.findViewById<IconicsImageView>(R.id.delete_image).setVisibility(View.INVISIBLE)
                    } else {
                        reportHolder.itemView.findViewById<IconicsImageView>(R.id.delete_image).setVisibility(View.VISIBLE)
                    }

                    reportHolder.itemView.findViewById<LinearLayout>(R.id.date_container).setVisibility(View.INVISIBLE)

                    if (reportType.draftColor != null)
                        color = reportType.draftColor

                    if (reportType.draftName != null)
                        stateName = reportType.draftName
                } else {
                    reportHolder.itemView.findViewById<IconicsImageView>(R.id.delete_image).setVisibility(View.INVISIBLE)
                    reportHolder.itemView.findViewById<LinearLayout>(R.id.date_container).setVisibility(View.VISIBLE)
                }

                if (report.isSyncing) {
                    // Appended after any draft name override, so a syncing draft shows the draft
                    // name with the suffix.
                    stateName = stateName + " (Enviando)"
                }

                reportHolder.itemView.findViewById<LinearLayout>(R.id.report_line).setBackgroundColor(colorOf(color))
                reportHolder.itemView.findViewById<TextView>(R.id.report_id).text = report.sequentialId
                setColor(reportHolder.itemView.findViewById<TextView>(R.id.report_state), color)
                reportHolder.itemView.findViewById<TextView>(R.id.report_state).text = stateName
            }

            if (report.createdAt != null) {
                // Drop the trailing character of the month and capitalize its first letter
                val date = dateFormat.format(report.createdAt)
                val date2 = date.substring(0, date.length - 1)
                // Expects at least two space-separated pieces, the day and the month; a
                // hypothetical "05 abc." becomes "05 abc" and then "05 Abc".
                val datePieces = date2.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                datePieces[1] = datePieces[1].substring(0, 1).toUpperCase() + datePieces[1].substring(1)
                val displayDate = datePieces[0] + " " + datePieces[1]
                reportHolder.itemView.findViewById<TextView>(R.id.date_text).text = displayDate
                reportHolder.itemView.findViewById<TextView>(R.id.time_text).text = timeFormat.format(report.createdAt)

            }
        } else if (viewType == VIEW_TYPE_LOADING) {
            val loadingViewHolder = holder as LoadingViewHolder
            val params = loadingViewHolder.itemView.layoutParams
            // The loading row always exists in the count; when not loading it is collapsed to zero
            // height rather than removed.
            if (isLoading) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                params.height = 0
            }

            // An error replaces the spinner with the tappable retry text.
            if (hasError) {
                loadingViewHolder.itemView.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
                loadingViewHolder.itemView.findViewById<TextView>(R.id.loading_text).visibility = View.VISIBLE
            } else {
                loadingViewHolder.itemView.findViewById<TextView>(R.id.loading_text).visibility = View.INVISIBLE
                loadingViewHolder.itemView.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 reports, positions 0 to 2 are reports and position 3 is the loading row.
        return if (position < mReports.size) VIEW_TYPE_REPORT else VIEW_TYPE_LOADING

    }

    // One extra row at the end for the loading indicator
    override fun getItemCount(): Int {
        // An empty list still yields one row, the loading row.
        return mReports.size + 1
    }

    /**
     * Counts reports only, excluding the loading row, and is used to detect an empty list after
     * deletes.
     */
    val numReports: Int
        get() = mReports.size

    companion object {

        private val VIEW_TYPE_REPORT = 0
        private val VIEW_TYPE_LOADING = 1
        /**
         * Both formatters are shared by all adapter instances and are used here only while binding
         * rows.
         */
        private val dateFormat = SimpleDateFormat("dd MMM", Locale("es", "CL"))
        private val timeFormat = SimpleDateFormat("HH:mm", Locale("es", "CL"))
    }
}
