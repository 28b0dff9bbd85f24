/*
 * Shows a list of reports held in the local database, refreshed from the server, with tabs,
 * pull-to-refresh, endless scrolling and creation of new draft reports. When the view is created,
 * onViewCreated wires the views, adapter and scroll listener and then calls getReports, which
 * saves page 1 from the server locally, skipping locally modified reports, and reloads the list
 * from the database through loadLocalReports with the current tab filter. Later pages come from
 * the scroll listener through getMoreReports and are appended to the adapter directly.
 * ReportActivity and PdfActivity report back through onActivityResult, and sync events update
 * single rows only while the fragment is resumed.
 */
package com.renvinix.echeckit.report

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import com.renvinix.echeckit.R
import com.renvinix.echeckit.adapters.ReportAdapter
import com.renvinix.echeckit.events.ReportSyncEvent
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.models.ReportDao
import com.renvinix.echeckit.network.RestAdapter
import com.renvinix.echeckit.utils.DaoHelper
import com.renvinix.echeckit.utils.EndlessRecyclerViewScrollListener
import com.renvinix.echeckit.utils.Session
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration

import es.dmoral.toasty.Toasty


import java.util.Date
import java.util.UUID

import moe.banana.jsonapi2.ArrayDocument

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReportListFragment : Fragment(), ReportAdapter.LoadMoreListener, RadioGroup.OnCheckedChangeListener {
    // The views of R.layout.fragment_report_list, found by id.
    private val segmentedControl: RadioGroup get() = view!!.findViewById(R.id.segmentedControl)
    private val swipe_refresh_layout: android.support.v4.widget.SwipeRefreshLayout get() = view!!.findViewById(R.id.swipe_refresh_layout)
    private val recycler_view: RecyclerView get() = view!!.findViewById(R.id.recycler_view)
    private val reportListLoading: View get() = view!!.findViewById(R.id.reportListLoading)
    private val noReportsText: View get() = view!!.findViewById(R.id.noReportsText)
    private val fab: android.support.design.widget.FloatingActionButton get() = view!!.findViewById(R.id.fab)


    companion object {
        // Page size for both server requests; a page that comes back shorter than this is taken as
        // the last one.
        private val PER_PAGE = 30
        private val TAG = "ReportListFragment"
        // Request codes let onActivityResult tell a ReportActivity result from a PdfActivity
        // result.
        val REQUEST_NEW_REPORT = 1
        val REQUEST_PDF = 2

        val ARG_FILTER_CREATOR = "filterCreator"
        val ARG_FILTER_ASSIGNED = "filterAssigned"

        // Both filters are read back in onCreate, but creatorFilter is overwritten with the
        // session user id in onViewCreated.
        fun newInstance(assignedFilter: String, creatorFilter: String) = ReportListFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_FILTER_ASSIGNED, assignedFilter)
                putString(ARG_FILTER_CREATOR, creatorFilter)
            }
        }
    }

    /**
     * assignedFilter serves as the user id for both tab queries in loadLocalReports and as the
     * filter sent to the server.
     */
    var assignedFilter = ""
    var creatorFilter = ""
    var canCreateReports = false
    /**
     * True for the rMine tab and false for the rTodes tab; it chooses the query in
     * loadLocalReports.
     */
    var filterUser = true
    /**
     * Blocks a second create for 1500 ms, so a double tap does not make two draft reports.
     */
    private var isCreating = false
    private var listenerAdded: Boolean = false

    internal var mAdapter: ReportAdapter? = null
    internal var mLayoutManager: LinearLayoutManager? = null
    private var mListener: EndlessRecyclerViewScrollListener? = null
    /**
     * Last page the scroll listener asked for; loadMore requests this page again.
     */
    private var currentPage: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key falls back to an empty filter.
        assignedFilter = arguments.getString(ARG_FILTER_ASSIGNED, "")
        creatorFilter = arguments.getString(ARG_FILTER_CREATOR, "")
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause means sync events are delivered only while
        // the fragment is resumed, and events posted in between are not seen.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    @Subscribe
    fun onReportSync(event: ReportSyncEvent) {
        if (isAdded) {
            activity.runOnUiThread { mAdapter?.notifyReportChanged(event.reportId) }
        }
    }

    fun onCreateButtonClick() {
        if (!isCreating) {
            isCreating = true
            // The Handler belongs to the main thread, where the click arrives, and clears the
            // guard after the delay.
            Handler().postDelayed({
                isCreating = false
            }, 1500)


            val report = createReport()
            val intent = Intent(context, ReportActivity::class.java)
            intent.putExtra("reportId", report.id)
            // The new report is passed as position 0, the top of the list, which createReport
            // scrolls to.
            intent.putExtra("position", 0)
            startActivityForResult(intent, REQUEST_NEW_REPORT)
            noReportsText.visibility = View.INVISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On OK the edited report is refreshed and the list reloaded; on CANCELED with "deleted"
        // set, the local row and the adapter row are removed. Results without data are ignored.
        if (requestCode == REQUEST_NEW_REPORT && data != null) {
            if (resultCode == Activity.RESULT_OK) {

                val reportId = data.getStringExtra("reportId")
                val position: Int = data.getIntExtra("position", 0)
                mAdapter?.updateReport(reportId)
                loadLocalReports()

                // When "undo" is set, the same report opens in PdfActivity, and its OK result
                // below reopens ReportActivity, so the user can move back and forth between the
                // two screens.
                if (data.getBooleanExtra("undo", false)) {

                    val pdfIntent = Intent(context, PdfActivity::class.java)
                    pdfIntent.putExtra("position", position)
                    pdfIntent.putExtra("reportId", data.getStringExtra("reportId"))
                    startActivityForResult(pdfIntent, REQUEST_PDF)
                }

            } else if (resultCode == Activity.RESULT_CANCELED && data.getBooleanExtra("deleted", false)) {
                DaoHelper.session.reportDao.deleteByKeyInTx(data.getStringExtra("reportId"))


                // Removal is by the position extra, which defaults to 0 when it is missing.
                mAdapter?.deleteReport(data.getIntExtra("position", 0))
            }
        } else if (requestCode == REQUEST_PDF && resultCode == Activity.RESULT_OK && data != null) {
            val reportId = data.getStringExtra("reportId")
            val position: Int = data.getIntExtra("position", 0)
            val intent = Intent(context, ReportActivity::class.java)
            intent.putExtra("reportId", reportId)
            intent.putExtra("position", position)
            startActivityForResult(intent, REQUEST_NEW_REPORT)
        }

    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater?.inflate(R.layout.fragment_report_list, container, false)
    }

    private fun initializeWithReports(reports: List<Report>) {
        mAdapter?.setReports(reports)
        // Requires mAdapter, which onViewCreated sets. A full page means more may exist: 30 local
        // reports give more = true, 12 give false.
        val more = mAdapter?.numReports!! >= PER_PAGE
        mListener?.resetState(mAdapter!!.itemCount, more)
        mListener?.changeLayoutManager(mLayoutManager as RecyclerView.LayoutManager)

        // loadLocalReports runs on every refresh, tab change and activity result. The scroll
        // listener is attached only once per view so listeners don't stack and fire duplicate page
        // loads.
        if (!listenerAdded) {
            listenerAdded = true
            recycler_view.addOnScrollListener(mListener as RecyclerView.OnScrollListener)
        }
    }

    /*
    Loads the reports stored in the local sqlite database, filtered by the selected tab,
    into the adapter
     */
    private fun loadLocalReports() {

        // Unsynced reports come first, since false sorts before true, followed by the most
        // recently updated.
        val queryReports = DaoHelper.session.reportDao.queryBuilder()
                .orderAsc(ReportDao.Properties.Synced)
                .orderDesc(ReportDao.Properties.UpdatedAt)

        // The rMine tab shows reports assigned to the user but created by someone else; the rTodes
        // tab shows reports the user created.
        if (filterUser) {
            queryReports.where(ReportDao.Properties.AssignedUserId.eq(assignedFilter))
            queryReports.where(ReportDao.Properties.CreatorId.notEq(assignedFilter))
        } else {
            queryReports.where(ReportDao.Properties.CreatorId.eq(assignedFilter))
        }

        val reports = queryReports.list()
        initializeWithReports(reports)
    }

    /**
     * Always fetches page 1 with its state and images included; the isAdded checks drop responses
     * that arrive after the fragment has left its activity.
     */
    private fun getReports() {
        noReportsText.visibility = View.INVISIBLE
        val call = RestAdapter.getInstance().api.getReports(1, PER_PAGE, "state,images" ,assignedFilter)
        call.enqueue(object : Callback<ArrayDocument<Report>> {
            override fun onResponse(call: Call<ArrayDocument<Report>>, response: Response<ArrayDocument<Report>>) {
                if (isAdded) {
                    reportListLoading.visibility = View.GONE
                    swipe_refresh_layout.isRefreshing = false
                    if (response.isSuccessful) {
                        val reports = response.body()!!
                        val modifiedReports = DaoHelper.session.reportDao.queryBuilder()
                                .where(ReportDao.Properties.Modified.eq(true))
                                .list()
                        // Relies on Report equality to match server copies against local rows: if
                        // the server sends A, B and C and B is modified locally, only A and C are
                        // written.
                        val allReports = HashSet(reports)
                        // Locally modified reports are not overwritten by the server copy
                        val onlyNew = allReports.minus(modifiedReports)

                        Log.d(TAG, "Response successful, updating SQLITE")
                        //Save to sqlite
                        DaoHelper.session.reportDao.insertOrReplaceInTx(onlyNew)

                        //load it back & initialize adapter
                        loadLocalReports()

                        //save all included resources as well.
                        val included = response.body()!!.included
                        DaoHelper.saveIncluded(included, false)
                        Log.d(TAG, "Done")
                        // Checks the filtered local list after the reload, not the server count,
                        // so an empty tab shows the text even when the server returned reports.
                        if (mAdapter!!.numReports == 0) {
                            noReportsText.visibility = View.VISIBLE
                        }
                    } else {
                        // On an error response the cached local reports are still shown.
                        loadLocalReports()
                        Toasty.error(context, response.message()).show()
                    }
                }

            }

            override fun onFailure(call: Call<ArrayDocument<Report>>, t: Throwable) {
                if (isAdded) {
                    reportListLoading.visibility = View.GONE
                    swipe_refresh_layout.isRefreshing = false
                    loadLocalReports()
                }
            }
        })
    }

    /**
     * Takes the first report type and throws if none is stored. Creates an unsynced draft with a
     * random UUID, assigned to and created by the session user, and saves it before the adapter
     * insert so ReportActivity can load it by id.
     */
    fun createReport(): Report {
        val reportTypes = DaoHelper.session.reportTypeDao.loadAll()
        val reportType = reportTypes.first()
        val report = Report().withId(UUID.randomUUID().toString()).withSynced(false).withIsDraft(true)
        report.startedAt = Date()
        report.creatorId = Session.getInstance().user.id
        report.assignedUserId = Session.getInstance().user.id
        report.dynamicAttributes = HashMap()
        report.state = reportType.initialState
        DaoHelper.session.reportDao.insertInTx(report)

        mAdapter?.insertReport(report)

        // The short delay lets the list lay out the inserted row before scrolling to the top.
        Handler().postDelayed({ recycler_view.scrollToPosition(0) }, 100)
        return report
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
    }

    fun onReportListEmpty() {
        noReportsText.visibility = View.VISIBLE
    }

    /**
     * Any other checked id leaves filterUser as it was but still reloads the list and sets the
     * empty text.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        if (checkedId == R.id.rMine) {
            filterUser = true
        }
        if (checkedId == R.id.rTodes) {
            filterUser = false
        }
        loadLocalReports()
        noReportsText.visibility = if (mAdapter!!.numReports == 0) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Unlike getReports, results are appended to the adapter as they arrive, without a reload from
     * the database, so this page is not filtered by the selected tab.
     */
    private fun getMoreReports(page: Int) {
        mAdapter?.setLoading(true)
        val call = RestAdapter.getInstance().api.getReports(page, PER_PAGE, "state,images", assignedFilter)
        call.enqueue(object : Callback<ArrayDocument<Report>> {
            override fun onResponse(call: Call<ArrayDocument<Report>>, response: Response<ArrayDocument<Report>>) {
                if (isAdded) {
                    if (response.isSuccessful) {
                        val reports = response.body()
                        mAdapter?.setLoading(false)
                        mAdapter?.addReports(reports!!)
                        val modifiedReports = DaoHelper.session.reportDao.queryBuilder()
                                .where(ReportDao.Properties.Modified.eq(true))
                                .list()
                        // Locally modified reports are not overwritten by the server copy, as on
                        // the first page.
                        DaoHelper.session.reportDao.insertOrReplaceInTx(HashSet(reports).minus(modifiedReports))
                        //save all included resources as well.
                        val included = response.body()!!.included
                        DaoHelper.saveIncluded(included, false)

                        if (reports!!.isNotEmpty() && recycler_view.visibility != View.VISIBLE)
                            recycler_view.visibility = View.VISIBLE

                        //Disable endless listener adapter when we stop receiving new reports
                        if (reports.size < PER_PAGE) {
                            mListener?.disable()
                        }
                        if (mAdapter!!.numReports > 0) {
                            noReportsText.visibility = View.INVISIBLE
                        }

                    } else {
                        mAdapter?.setError(true)
                        Toasty.error(context, response.message()).show()
                    }
                }
            }

            override fun onFailure(call: Call<ArrayDocument<Report>>, t: Throwable) {
                // A cancelled call only clears the loading state and stops the listener; any other
                // failure puts the adapter in its error state, from which loadMore can retry
                // currentPage.
                if (call.isCanceled) {
                    mAdapter?.setLoading(false)
                    mListener!!.stopLoading()
                } else {
                    mAdapter?.setError(true)
                }
            }
        })
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Replaces the value passed to newInstance with the logged-in user's id.
        creatorFilter = Session.getInstance().user.id
        segmentedControl.setOnCheckedChangeListener(this)

        val reportTypes = DaoHelper.session.reportTypeDao.loadAll()
        val reportType = reportTypes.first()
        // Whether the first report type allows creation decides if the create button is shown.
        canCreateReports = reportType.canCreateReports

        if (canCreateReports) {
            fab.setOnClickListener { onCreateButtonClick() }
        } else {
            fab.visibility = View.GONE
        }

        swipe_refresh_layout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary)
        swipe_refresh_layout.setOnRefreshListener { getReports() }

        mAdapter = ReportAdapter(this, this)

        mLayoutManager = LinearLayoutManager(context)

        recycler_view.adapter = mAdapter
        recycler_view.layoutManager = mLayoutManager
        recycler_view.addItemDecoration(HorizontalDividerItemDecoration.Builder(activity)
                .colorResId(R.color.list_separator)
                .sizeResId(R.dimen.list_separator_width)
                .build())

        // A view made again, as when the fragment returns from the back stack, has a new recycler
        // view and gets a new listener, which initializeWithReports attaches to it.
        listenerAdded = false
        // Page numbers from the listener are recorded in currentPage so a failed page can be
        // retried.
        mListener = object : EndlessRecyclerViewScrollListener() {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                getMoreReports(page)
                Log.d(TAG, "Loading page " + page)
                currentPage = page
            }
        }

        // Runs on every view creation, so returning from the back stack fetches page 1 again.
        getReports()
    }

    /**
     * Repeats the last requested page rather than moving to the next one.
     */
    override fun loadMore() {
        getMoreReports(currentPage)
    }


}
