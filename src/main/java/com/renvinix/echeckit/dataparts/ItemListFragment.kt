/*
 * Shows the list entries of one data part for one report in a RecyclerView, with a save button and
 * a button that opens those entries in a dialog. newInstance stores both ids as arguments.
 * onViewCreated loads the report and data part, clears each entry's error and hands the entries to
 * a ListItemsAdapter. Both button handlers and onActivityResult delegate to that adapter, so it
 * has to be created in onViewCreated before any of them run.
 */
package com.renvinix.echeckit.dataparts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.renvinix.echeckit.R
import com.renvinix.echeckit.adapters.ListItemsAdapter
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.utils.DaoHelper

class ItemListFragment : Fragment() {

    val ARG_DATA_PART_ID = "dataPartId"
    private val ARG_REPORT_ID = "reportId"

    companion object {
        /**
         * The keys must equal the instance's ARG_REPORT_ID and ARG_DATA_PART_ID strings, because
         * the lifecycle methods read the arguments back under those names.
         */
        fun newInstance(reportId: String, datapartId: String): ItemListFragment {
            val ARG_REPORT_ID = "reportId"
            val ARG_DATA_PART_ID = "dataPartId"
            val fragment = ItemListFragment()
            val args = Bundle()
            args.putString(ARG_REPORT_ID, reportId)
            args.putString(ARG_DATA_PART_ID, datapartId)
            fragment.arguments = args
            return fragment
        }
    }

    var report:Report? = null
    /**
     * Set in onViewCreated; the click handlers dereference it with !!, which works because clicks
     * only arrive after that method has returned.
     */
    var adapter:ListItemsAdapter? = null

    override fun onCreateView(
            inflater: LayoutInflater?, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val reportId = arguments!!.getString(ARG_REPORT_ID)
        report = DaoHelper.session.reportDao.load(reportId)
        return inflater!!.inflate(R.layout.fragment_item_list, container, false)

    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val report = DaoHelper.session.reportDao.load(arguments!!.getString(ARG_REPORT_ID))
        val datapart = DaoHelper.session.dataPartDao.load(arguments!!.getString(ARG_DATA_PART_ID))

        // Each entry's error is reset before the adapter binds the list, so the rows start without
        // an error message.
        for(listDataPart in datapart.listDataParts){
            listDataPart.error = null
        }

        getView()!!.findViewById<FloatingActionButton>(R.id.fab_save_activity).setOnClickListener {
            adapter!!.saveDynamicAtributes(it)
        }

        getView()!!.findViewById<AppCompatButton>(R.id.show_activities).text = "Ver ${datapart.name}"
        getView()!!.findViewById<AppCompatButton>(R.id.show_activities).setOnClickListener {
            adapter!!.showFragmentDialog(it)
        }
        // This is the only place the button's visibility is changed; for a draft report it keeps
        // the visibility set in the layout.
        if(!report.isDraft){
            getView()!!.findViewById<AppCompatButton>(R.id.show_activities).visibility = View.VISIBLE
        }

        adapter = ListItemsAdapter(datapart.listDataParts, report, this)
        getView()!!.findViewById<RecyclerView>(R.id.dataparts_list_recycler).adapter = adapter
        getView()!!.findViewById<RecyclerView>(R.id.dataparts_list_recycler).layoutManager = LinearLayoutManager(context)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 1 with RESULT_OK are handled; any other result is ignored.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            // A missing extra becomes the string "null" through toString, not a Kotlin null.
            val datapartId = data?.getStringExtra("dataPartId").toString()
            val isList = data?.getBooleanExtra("isList", false) as Boolean
            @Suppress("UNCHECKED_CAST")
            val map = data.getSerializableExtra("items_result") as HashMap<String, Any>
            // The selected items map, the data part id and the isList flag are passed to the
            // adapter to store.
            adapter?.saveSearchableTable(map, datapartId, isList)
        }
    }
}
