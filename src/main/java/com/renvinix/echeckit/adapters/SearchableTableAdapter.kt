/*
 * Backs a RecyclerView that shows searchable rows for one data part and sends the user's choice
 * back to the SearchableTableActivity that hosts it. setSearchableTableList loads the rows, sorts
 * them by name and may add a free-text "other" row last; it also fills the full list that filter
 * narrows into the visible list. Single select ends on the first row tap. That tap returns an
 * id/value map in the activity intent, or first opens the "other" dialog. Multiselect toggles rows
 * and returns every selected one when the activity's fab is pressed. Unless the data part is a
 * list, the choice is also saved into the report.
 */
package com.renvinix.echeckit.adapters

import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.renvinix.echeckit.R
import com.renvinix.echeckit.dataparts.SearchableTableActivity
import com.renvinix.echeckit.dataparts.SearchableTableItem
import com.renvinix.echeckit.interfaces.TableItem
import com.renvinix.echeckit.models.CollectionItemDao
import com.renvinix.echeckit.models.DataPart
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.models.UserDao
import com.renvinix.echeckit.utils.DaoHelper
import es.dmoral.toasty.Toasty
import java.util.Collections
import org.json.JSONArray

/**
 * Recycler adapter for the elements
 *
 * @param dataPart datapart with the collection info to select
 * @param report report being created
 * @param searchableTableActivity activity that calls the adapter
 * @param multiselect flag that defines if a multiple or single select is desired
 */

class SearchableTableAdapter(internal var report: Report, private val isDatapartList: Boolean, private val dataPart: DataPart, private val searchableTableActivity: SearchableTableActivity, private val multiselect: Boolean = false) : RecyclerView.Adapter<SearchableTableAdapter.SearcheableTableViewHolder> (), View.OnClickListener {

    /**
     * External click handler that onClick forwards row-view clicks to; it stays null until
     * setOnClickListener is called.
     */
    private var listener: View.OnClickListener? = null
    /**
     * Full, unfiltered rows; it must be set by setSearchableTableList or setFilterTable before
     * filter runs or the fab is pressed.
     */
    private lateinit var originalSearchableTableItemList: ArrayList<SearchableTableItem>
    private var items: List<TableItem> = emptyList()
    /**
     * Rows currently shown; adapter positions index this list, not the full one.
     */
    private var searchableTableItemList: ArrayList<SearchableTableItem> = arrayListOf()
    /**
     * Payload saved into the report on multiselect confirm, holding the selected rows under the
     * key "items".
     */
    private var dynamicAttributes: MutableMap<String, MutableList<MutableMap<String, String?>>> = mutableMapOf()
    private var dynamicAttributeslist: ArrayList<MutableMap<String, String?>> = arrayListOf()
    /**
     * Cleared by the first filter call, so the special search on one part of the name applies only
     * once.
     */
    private var firstTime = true



    /**
     * Inner class for the holder for the view
     *
     * @param itemView Row layout
     */
    inner class SearcheableTableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var value: TextView = itemView.findViewById(R.id.searchable_selectable_item)
        internal var row: LinearLayout = itemView.findViewById(R.id.searchable_selectable_row)
    }

    /**
     * Creates the view holder with a new row layout
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearcheableTableViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.searchable_item, parent, false)
        // Clicks on the whole item view go to the external listener, while selection is handled by
        // the row listener below.
        itemView.setOnClickListener(this)
        val holder = SearcheableTableViewHolder(itemView)
        holder.row.setOnClickListener {
            // The position comes from the visible list, so after filtering it can differ from the
            // row's index in the full list.
            val position = holder.adapterPosition
            if (multiselect) {
                // The row objects are shared with the full list (the ArrayList copy holds the same
                // references), so this toggle is also seen when the fab collects the selection.
                searchableTableItemList[position].isSelected = !searchableTableItemList[position].isSelected
                if (searchableTableItemList[position].isSelected) {
                    holder.row.setBackgroundColor(Color.argb(255, 111, 108, 115))
                } else {
                    holder.row.setBackgroundColor(Color.argb(255, 53, 53, 63))
                }
            } else {
                // Single select acts at once: the row is marked, highlighted and normally returned
                // without waiting for the fab.
                searchableTableItemList[position].isSelected = true
                holder.row.setBackgroundColor(Color.argb(255, 111, 108, 115))
                val intent = searchableTableActivity.intent
                var hasOther = false
                // When the "other" option is enabled, the highlight is undone, because a tap on
                // the "other" row may be cancelled in the dialog.
                if(dataPart.config.containsKey("other_enabled")){
                    if(dataPart.config["other_enabled"] == true){
                        hasOther = true
                        //set background color back to normal
                        holder.row.setBackgroundColor(Color.argb(255, 53, 53, 63))

                    }

                }
                val mMap: HashMap<String, String?> = HashMap()
                mMap["id"] = searchableTableItemList[position].id
                // The result is returned at once unless "other" is enabled and the tapped row is
                // the "other" row (id "-1"); that row asks for free text first.
                if (!hasOther || searchableTableItemList[position].id != "-1") {
                    mMap["value"] = holder.value.text.toString()

                    intent.putExtra("items_result", mMap as java.io.Serializable)
                    intent.putExtra("dataPartId", dataPart.id)
                    intent.putExtra("isList", isDatapartList)
                    if (!isDatapartList) {
                        // The id is parsed as an Int here, so collection and user rows are
                        // expected to carry numeric ids.
                        report.saveValueInDynamicAttribute(dataPart.id, holder.value.text, searchableTableItemList[position].id.toInt())
                    }
                    searchableTableActivity.setResult(RESULT_OK, intent)
                    searchableTableActivity.finish()
                } else {

                    // The dialog finishes the activity only if the user confirms; on cancel the
                    // activity stays open.
                    showOtherFieldDialog(holder, mMap, intent, dataPart.id, position)

                }
            }
        }

        // Each created holder sets this listener again; the latest one replaces the earlier ones,
        // and all of them behave the same.
        searchableTableActivity.fab.setOnClickListener {
            // Rebuilt on every press, so a second press does not add the same items twice.
            dynamicAttributeslist = arrayListOf<MutableMap<String, String?>>()
            val jsonArray = JSONArray()
            // Selected items are gathered from the whole list, also those the search now hides,
            // with their name and, when not null, their id.
            for (i in 0 until originalSearchableTableItemList.size) {
                if (originalSearchableTableItemList[i].isSelected) {
                    val selectedItem = HashMap<String, String?>()
                    selectedItem["name"] = originalSearchableTableItemList[i].name
                    if (originalSearchableTableItemList[i].id != null) selectedItem["id"] = originalSearchableTableItemList[i].id

                    dynamicAttributeslist.add(selectedItem)
                    Log.d("json", jsonArray.toString())
                }
            }
            // For example, two selected rows "Ana" (id 3) and "Luis" (id 8) become
            // {items=[{name=Ana, id=3}, {name=Luis, id=8}]}.
            dynamicAttributes = mutableMapOf()
            dynamicAttributes["items"] = dynamicAttributeslist
            Log.d("json", dynamicAttributeslist.toString())
            if (!isDatapartList) {

                report.saveValueInDynamicAttributeSearchable(dataPart.id, dynamicAttributes)
            }



            val intent = searchableTableActivity.intent
            // Multiselect results carry the list of maps, while single select returns one map and
            // also sets "isList".
            intent.putExtra("items_result", dynamicAttributeslist as java.io.Serializable)
            intent.putExtra("dataPartId", dataPart.id)
            searchableTableActivity.setResult(RESULT_OK, intent)
            searchableTableActivity.finish()
        }
        return holder
    }

    /**
     * Updates the view with the element te be used
     */
    override fun onBindViewHolder(holder: SearcheableTableViewHolder, position: Int) {
        // Selection lives on the row object, so a recycled view is repainted from it rather than
        // keeping an old highlight.
        holder.value.text = searchableTableItemList[position].name
        if (searchableTableItemList[position].isSelected) {
            holder.row.setBackgroundColor(Color.argb(255, 111, 108, 115))
        } else {
            holder.row.setBackgroundColor(Color.argb(255, 53, 53, 63))
        }
    }

    /**
     * Gets the number of rows in the adapter
     */
    override fun getItemCount(): Int {
        return searchableTableItemList.size
    }

    /**
     * Sets the listener when clicking the element
     */
    fun setOnClickListener(listener: View.OnClickListener) {
        // The listener receives clicks on the item view through onClick.
        this.listener = listener
    }

    /**
     * Handles click event for a given view
     */
    override fun onClick(view: View) {
        listener?.onClick(view)
    }

    /**
     * Based on the datapart info sets the element to be filter with the proper parent choosing order
     */
    fun setSearchableTableList() {

        // A dependent collection shows only the children of the item chosen earlier for its parent
        // collection; the first data part that uses the parent collection is the one read from the
        // report.
        if (dataPart.collection != null && dataPart.collection.parentCollection != null) {

            val parentDataPart = DaoHelper.session.dataPartDao?.queryBuilder()?.where(com.renvinix.echeckit.models.DataPartDao.Properties.CollectionId.eq(dataPart.collection.parentCollectionId))?.list()?.first()
            // The id is stored as an Integer but read back from JSON as a Double ("7.0"); items keep "7".
            val selectedId = report.getStringAttribute(parentDataPart!!.id, "id").let { it.toDoubleOrNull()?.toLong()?.toString() ?: it }

            // With no parent chosen, a toast is shown and items keeps its earlier value, so the
            // table shows whatever was loaded before.
            if (selectedId.isNotEmpty()) {
                val list = DaoHelper.session.collectionItemDao?.queryBuilder()?.where(CollectionItemDao.Properties.ParentItemId.eq(selectedId))?.list()
                items = list!!
            } else {
                Toasty.error(searchableTableActivity, "${dataPart.collection.parentCollection.name} no seleccionado").show()
            }
        } else if (dataPart.isUserSelector) {

            // User selector rows come from the user table, narrowed to the data part's role when
            // roleId is set.
            var list = DaoHelper.session.userDao.queryBuilder()
            if (dataPart.roleId != null) {
                list = list.where(UserDao.Properties.RoleId.eq(dataPart.roleId))
            }
            items = list.build().list()


        } else {
            // Otherwise the rows are the data part's own collection items.
            items = dataPart.collection.items
        }

        /***
         * Iterates the items and sets them to the searchable table item list
         */


        Collections.sort(items, kotlin.Comparator { o1, o2 ->
            o1.name.compareTo(o2.name)
        })

        searchableTableItemList = arrayListOf()
        val preselected = HashMap<String, String>()
        val tableItems = ArrayList<SearchableTableItem>()
        // Every row starts unselected; for multiselect only ids found in preselected are marked.
        for (element in items) tableItems.add(SearchableTableItem(element.name, false, element.id))

        for (element in tableItems) {
            if (multiselect) {
                if (preselected.containsKey(element.id)) {
                    element.isSelected = true
                }
            }
            searchableTableItemList.add(element)
        }
        if(dataPart.config.containsKey("other_enabled")){
            // The config value is cast to Boolean here, so "other_enabled" must hold a boolean.
            if(dataPart.config["other_enabled"] as Boolean){

                var value : String? = ""
                if(dataPart.config.containsKey("other_text")){
                    value = dataPart.config["other_text"].toString()
                    //create table item
                    // Added after sorting, so the "other" row always comes last. It is added only
                    // when "other_text" is set.
                    searchableTableItemList.add(SearchableTableItem(value, false, "-1"))
                }
            }

        }


        // The shown list is copied into the full list, so filter always starts from every loaded
        // row, including "other".
        originalSearchableTableItemList = ArrayList(searchableTableItemList)
    }

    /**
     * Asks for the free "other" text with the other_text config value as the message; only the
     * positive button stores the result.
     */
    fun showOtherFieldDialog(holder: SearcheableTableViewHolder, mMap : HashMap<String, String?>, intent: Intent, id : String, position: Int){

        val dialogBuilder = AlertDialog.Builder(searchableTableActivity)
        val inflater = searchableTableActivity.layoutInflater
        val dialogView = inflater.inflate(R.layout.searchable_other_dialog, null)
        dialogBuilder.setView(dialogView)



        val edt = dialogView.findViewById<EditText>(R.id.searchable_other_value)


        dialogBuilder.setMessage( dataPart.config["other_text"].toString() )
        dialogBuilder.setPositiveButton("Guardar", object: DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {

                // In single select, typed text replaces the row label and is returned with
                // is_other "true" and saved with id -1; in multiselect, confirming only highlights
                // the row.
                holder.row.setBackgroundColor(Color.argb(255, 111, 108, 115))

                if (!multiselect){
                    holder.value.text = edt.text.toString()
                    mMap["value"] = holder.value.text.toString()
                    mMap["is_other"] = "true"
                    intent.putExtra("items_result", mMap as java.io.Serializable)
                    intent.putExtra("dataPartId", dataPart.id)
                    intent.putExtra("isList", isDatapartList)
                    if (!isDatapartList) {
                        report.saveValueInDynamicAttribute(dataPart.id, holder.value.text, -1, true)
                    }
                    searchableTableActivity.setResult(RESULT_OK, intent)
                    searchableTableActivity.finish()
                }
            }
        })
        dialogBuilder.setNegativeButton("Cancelar", object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, whichButton: Int) {
                // Cancelling just closes the dialog; the row was already reset to the normal color
                // when it was tapped.
                dialog.dismiss()

            }
        })
        dialogBuilder.create().show()



    }

    /**
     * Filters elements given the search text
     *
     * @param text String for searching
     */
    fun filter(text: String) {
        // The text is lowercased, though both contains checks below already ignore case.
        var text = text
        text = text.toLowerCase()
        val list = ArrayList<SearchableTableItem>()
        for (table in originalSearchableTableItemList) {
            var search : String?= null;
            // For collection "46", only the first call searches the third " - " separated part of
            // the name; for example, "A - B - C" searches "C".
            if(dataPart.collectionId == "46" && firstTime){
                search = table.name?.split(" - ")!![2];
            }else{
                search = table.name;
            }

            // The match works both ways: the row matches when its name contains the text or the
            // text contains its name. For example, "cabo norte" still shows a row named "Cabo",
            // and empty text matches every row.
            if (search?.contains(text, true) == true || text.contains(search!!, true)) list.add(table)
        }
        firstTime = false;
        // Only the visible list is replaced, so clearing the search later brings all rows back
        // from the full list.
        searchableTableItemList = list
        notifyDataSetChanged()

    }

    /**
     * Set elements of the searchable table
     */
    fun setFilterTable() {
        // Makes the rows now shown the new full list, so later filters search only within them.
        originalSearchableTableItemList = ArrayList(searchableTableItemList)
    }


}
