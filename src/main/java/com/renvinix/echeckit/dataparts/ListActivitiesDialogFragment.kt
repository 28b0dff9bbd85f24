/*
 * Dialog that lists the entries a report holds for one data part, under a title taken from that
 * data part's name. newInstance passes the data part id and report id as arguments. If a report id
 * is present, onViewCreated reads the entries from the report's dynamicAttributes map; otherwise
 * it shows a Toast and leaves the list without an adapter. onResume sizes and centres the window
 * each time the dialog resumes.
 */
package com.renvinix.echeckit.dataparts

import android.graphics.Point
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.renvinix.echeckit.R
import com.renvinix.echeckit.adapters.ListActivitiesDialogAdapter
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.utils.DaoHelper

class ListActivitiesDialogFragment : DialogFragment() {
    var report: Report? = null
    val ARG_LIST_ID = "listId"
    val ARG_REPORT_ID = "reportId"

    /**
     * These keys have the same strings as the instance keys, so the arguments written here are
     * read back unchanged.
     */
    companion object {
        private var ARG_LIST_ID = "listId"
        private var ARG_REPORT_ID = "reportId"
        fun newInstance(datapartId:String, reportId:String): ListActivitiesDialogFragment {
            val fragment = ListActivitiesDialogFragment()
            val args = Bundle()
            args.putString(ARG_LIST_ID, datapartId)
            args.putString(ARG_REPORT_ID, reportId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater?, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.fragment_list_activities_dialog, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        // A missing argument becomes an empty string, and an empty report id sends control to the
        // Toast branch.
        val reportId = arguments!!.getString(ARG_REPORT_ID) ?: ""
        val listId = arguments!!.getString(ARG_LIST_ID) ?: ""
        val list = DaoHelper.session.dataPartDao.load(listId)

        getView()!!.findViewById<TextView>(R.id.dialog_title).text = list.name.toUpperCase()
        if (reportId.isNotEmpty()) {
            report = DaoHelper.session.reportDao.load(reportId)
            // getValue throws if dynamicAttributes has no entry for listId, and the value is
            // expected to be a list of maps.
            val items = report!!.dynamicAttributes.getValue(listId) as List<HashMap<String, Any>>
            adapter = ListActivitiesDialogAdapter(items)
            getView()!!.findViewById<RecyclerView>(R.id.recycler_activities).adapter = adapter
            getView()!!.findViewById<RecyclerView>(R.id.recycler_activities).layoutManager = LinearLayoutManager(context)
            getView()!!.findViewById<RecyclerView>(R.id.recycler_activities).addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        } else {
            Toast.makeText(activity, "En estos momentos no podemos mostrar el listado de acitvidades", Toast.LENGTH_SHORT).show()
        }
        getView()!!.findViewById<Button>(R.id.button_ok_dialog).setOnClickListener {
            // The OK button only dismisses the dialog; nothing is saved.
            dialog!!.dismiss()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Stays null when there is no report id, because it is only assigned in the report branch.
     */
    var adapter:ListActivitiesDialogAdapter? = null

    override fun onResume() {
        val window = dialog!!.window
        val size = Point()
        val display = window.windowManager.defaultDisplay
        display.getSize(size)
        val width = size.x
        val height = size.y
        // The window is 90% of the display width and 75% of its height; on a 1080x1920 display
        // that gives 972x1440.
        window.setLayout((width * 0.9).toInt(), (height * 0.75).toInt())
        window.setGravity(Gravity.CENTER)
        super.onResume()
    }
}
