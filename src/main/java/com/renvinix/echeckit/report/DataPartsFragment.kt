/*
 * Shows one section's data parts in a list, with an undo action for the report's state and a
 * layout listener that tracks whether the keyboard is shown. Once the view exists, the parts are
 * sorted by position and handed to the adapter with a map of which ones can be edited. The undo
 * menu appears only when the report's current state allows undo and has exactly one incoming
 * transition. Undo moves the state back, drops this section's answers, saves the report, returns a
 * result and closes the activity. The layout listener is added once per view and removed again in
 * onDestroyView.
 */
package com.renvinix.echeckit.report

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.renvinix.echeckit.R
import com.renvinix.echeckit.adapters.DataPartAdapter
import com.renvinix.echeckit.utils.DaoHelper
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable

class DataPartsFragment : SectionFragment() {

    /**
     * Set only in onCreate, and read when the options menu is built.
     */
    private var undoable = false

    var adapter: DataPartAdapter? = null

    private var keyboardListenersAttached = false
    /**
     * A positive gap between the root height and the visible frame plus both system bars means the
     * keyboard is up; for example, root 1920, status bar 72, navigation bar 96 and visible 1000
     * give a gap of 752, so the keyboard counts as shown, while a visible height of 1752 gives 0.
     */
    private val keyboardLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (isAdded) {
            val navigationBarHeight: Int
            // getIdentifier returns 0 when the platform has no such dimension, so that bar's
            // height counts as 0.
            val navigationBarHeightIdentifier = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            navigationBarHeight = if (navigationBarHeightIdentifier > 0) resources.getDimensionPixelSize(navigationBarHeightIdentifier) else 0

            var statusBarHeight = 0
            val statusBarHeightIdentifier = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (statusBarHeightIdentifier > 0) statusBarHeight = resources.getDimensionPixelSize(statusBarHeightIdentifier)

            val r = Rect()

            //r will be populated with the coordinates of your view that area still visible.
            activity.window.decorView.getWindowVisibleDisplayFrame(r)
            val heightDiff = view!!.rootView.height - (statusBarHeight + navigationBarHeight + r.height())

            if (heightDiff <= 0) {
                onHideKeyboard()
            } else {
                onShowKeyboard()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_data_parts, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        attachKeyboardListeners()


        adapter = DataPartAdapter(report, this)

        getView().findViewById<RecyclerView>(R.id.dataPartsRecycler).adapter = this.adapter
        getView().findViewById<RecyclerView>(R.id.dataPartsRecycler).layoutManager = LinearLayoutManager(context)


        // Clears any error left on each data part so the list starts without stale validation
        // messages.
        section.dataParts.forEach {
            it.error = null
        }

        val dataParts = section.sectionDataParts.sortedBy { it.position }
        // Keyed by dataPartId; if two entries share an id, the later one in position order wins.
        val editableMap = HashMap<String, Boolean>()
        dataParts.forEach {
            editableMap[it.dataPartId] = it.editable
        }

        adapter!!.setDataParts(dataParts.map { it.dataPart }, editableMap)

        report.state
        report.isSyncing
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_undo -> {
                // Uses the first incoming transition; onCreate shows this item only when there is
                // exactly one.
                report.state = report.state.getIncomingTransitions()[0].previousState
                // Removes the stored dynamic attribute for each data part of this section.
                section.dataParts.forEach { report.dynamicAttributes.remove(it.id) }
                report.modified = false
                DaoHelper.session.reportDao.saveInTx(report)
                // Tells the caller which report and position were undone, so it can update its own
                // list.
                val intent = Intent()
                intent.putExtra("reportId", report.id)
                intent.putExtra("position", position)
                intent.putExtra("undo", true)
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
                return true
            }
            else -> false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes any items already in the menu, so nothing is shown when undo is not allowed.
        menu.clear()
        if (undoable) {
            inflater.inflate(R.menu.menu_undo, menu)
            menu.findItem(R.id.action_undo)
                    .setIcon(IconicsDrawable(context, FontAwesome.Icon.faw_undo).actionBar().colorRes(android.R.color.darker_gray))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both checks run once, when the fragment is created; a later change of state does not
        // update the menu.
        if (report.state.getUndoable() && report.state.getIncomingTransitions().count() == 1) {
            undoable = true
            setHasOptionsMenu(true)
        }
    }

    fun refreshDataPartsAdapter() {
        // Reloads the adapter's data from the report identified by reportId.
        adapter!!.refreshAdapter(reportId)
    }

    private fun onShowKeyboard() {
    }

    private fun onHideKeyboard() {
    }

    private fun attachKeyboardListeners() {
        // The flag keeps the same listener from being registered twice on one view tree.
        if (!keyboardListenersAttached) {
            view!!.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)
            keyboardListenersAttached = true
        }
    }

    override fun onDestroyView() {
        // Removed while the view is still there; a view made again attaches the listener anew.
        if (keyboardListenersAttached) {
            view?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardLayoutListener)
            keyboardListenersAttached = false
        }
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads the list only after a request made with code 1 comes back with RESULT_OK.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            adapter!!.refreshAdapter(reportId)
        }
    }
}
