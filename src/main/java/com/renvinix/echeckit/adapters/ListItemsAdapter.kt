/*
 * Shows the data parts of one report as RecyclerView rows and collects the user's edits before
 * they are saved together. getItemViewType maps each data part's dataPartType to a row kind,
 * onCreateViewHolder inflates the row and wires its listeners, and onBindViewHolder fills it.
 * Edits from text fields, switches and searchable tables go into dynamicAttributesList, keyed by
 * data part id, and rows read their shown value from the report through that map.
 * saveDynamicAtributes validates the pending edits, sends them as JSON, writes them into the
 * report and empties the map. Then every row shows the report's stored values again.
 */
package com.renvinix.echeckit.adapters

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.renvinix.echeckit.R
import com.renvinix.echeckit.dataparts.ItemListFragment
import com.renvinix.echeckit.dataparts.ListActivitiesDialogFragment
import com.renvinix.echeckit.dataparts.SearchableTableActivity
import com.renvinix.echeckit.models.DataPart
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.models.ServiceModel
import com.renvinix.echeckit.network.RestAdapter
import com.renvinix.echeckit.utils.DaoHelper

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The list must not be empty, because listId is read from its first element when the adapter is
 * built.
 */
class ListItemsAdapter(
        var mDataparts: List<DataPart>,
        private var report: Report,
        private val mFragment: ItemListFragment): RecyclerView.Adapter<ListItemsAdapter.ListItemsViewHolder>() {

    private var mHandler: Handler? = null
    private var mRunnable: Runnable? = null
    /**
     * Request code passed to startActivityForResult when a searchable table row is tapped.
     */
    val RESULT_REQUEST_CODE = 1
    /**
     * Every data part in this adapter is taken to share the first one's listId, which is the list
     * used when saving and when showing the dialog.
     */
    private var listId: String = mDataparts[0].listId
    /**
     * Pending edits not yet saved, one map per data part id holding at least a "value" key, or the
     * whole map given to saveSearchableTable.
     */
    private var dynamicAttributesList: HashMap<String, Any> = HashMap()


    /**
     * Labels reuse the comment binding, and read-only input is set up when their row is created. A
     * position whose type is -1 gets no binding.
     */
    override fun onBindViewHolder(holder: ListItemsViewHolder, position: Int) {

        val dataPart = mDataparts[position]
        val itemViewType = holder.itemViewType

        if (itemViewType == VIEW_TYPE_COMMENT){
            showComment(holder, position, dataPart)
        } else if(itemViewType == VIEW_TYPE_LABEL){
            showComment(holder, position, dataPart)
        } else if (itemViewType == VIEW_TYPE_LIST) {
            showListDataPart(holder, position, dataPart)
        } else if (itemViewType == VIEW_TYPE_SWITCH){
            showSwitch(holder, position, dataPart)
        } else if (itemViewType == VIEW_TYPE_TABLE){
            showSearchable(holder, position, dataPart)
        }
    }

    override fun getItemCount(): Int {

        return mDataparts.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemsViewHolder {

        // This row is what the comment type uses, and also what an unknown type (-1) gets, without
        // any listener.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.data_part_row, parent, false)
        var holder = ListItemsViewHolder(view)

        if (viewType == VIEW_TYPE_COMMENT){
            view.findViewById<EditText>(R.id.dataPartValue).addTextChangedListener(object: TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // showComment's setText also fires this watcher. It shows the pending edit, or ""
                // when there is none, so binding records nothing.
                override fun afterTextChanged(s: Editable?) {
                    // The position is read when the event fires, not when the holder is made, so a
                    // recycled holder writes to the data part it shows now.
                    val dataPart = mDataparts[holder.adapterPosition]

                    var text = ""
                    if (dynamicAttributesList.containsKey(dataPart.id)){
                        text = report.getStringValueListDatapart(dataPart.id, dynamicAttributesList)
                    }
                    // Only text that differs from what the row would show from the report and
                    // pending map is recorded as an edit.
                    if (s.toString() != text){
                        save(dataPart.id,s.toString(), dataPart.listId)
                    }
                }
            })

        } else if(viewType == VIEW_TYPE_LABEL){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.data_part_row, parent, false)
            holder = ListItemsViewHolder(view)
            holder.itemView.findViewById<EditText>(R.id.dataPartValue).isEnabled = false
        } else if (viewType == VIEW_TYPE_LIST){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_row, parent, false)
            holder = ListItemsViewHolder(view)

        } else if (viewType == VIEW_TYPE_SWITCH){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.switch_row, parent, false)
            holder = ListItemsViewHolder(view)

            view.findViewById<SwitchCompat>(R.id.switch_value).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    // Any change of state, including one made during binding, is recorded as the
                    // string "true" or "false".
                    val dataPart = mDataparts[holder.adapterPosition]

                    save(dataPart.id, isChecked.toString(), dataPart.listId)
                }
            })

        } else if (viewType == VIEW_TYPE_TABLE){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.searchable_row, parent, false)
            holder = ListItemsViewHolder(view)

            view.findViewById<LinearLayout>(R.id.searchable_item).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    val datapart =  mDataparts[holder.adapterPosition]
                    val intent = Intent(mFragment.context, SearchableTableActivity::class.java)
                    // The extras tell the search screen whether several entries may be chosen and
                    // which report and row the result belongs to.
                    intent.putExtra("allow_multiple", datapart.config["allow_multiple"] as Boolean?)
                    intent.putExtra("idreport", report.id)
                    intent.putExtra("position", holder.adapterPosition)
                    intent.putExtra("isDatapartList", true)
                    // The parent data part id comes from the hosting fragment's arguments, not
                    // from this row's data part.
                    intent.putExtra("idDatapart", mFragment.arguments.getString(mFragment.ARG_DATA_PART_ID))
                    mFragment.startActivityForResult(intent, RESULT_REQUEST_CODE)
                }
            })

        }
        return holder
    }

    /**
     * Returns -1 for a null or unrecognised dataPartType. The returned constants must match the
     * branches in onCreateViewHolder and onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int{
        var type = -1
        val dataPartType = mDataparts[position].dataPartType
        if (dataPartType != null) {
            when (dataPartType) {
                "label" -> type = VIEW_TYPE_LABEL
                "comment" -> type = VIEW_TYPE_COMMENT
                "list" -> type = VIEW_TYPE_LIST
                "switch" -> type = VIEW_TYPE_SWITCH
                "searchable_table" -> type = VIEW_TYPE_TABLE
            }
        }

        return type
    }

    inner class ListItemsViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    private fun showSwitch(holder: ListItemsViewHolder, position: Int, dataPart: DataPart) {
        holder.itemView.findViewById<TextView>(R.id.switch_name).text = dataPart.name
        /**
         * The switch is on only when the stored string is exactly "true". Changing isChecked here
         * fires the listener from onCreateViewHolder when the state differs, which passes the
         * shown value to save.
         */
        holder.itemView.findViewById<SwitchCompat>(R.id.switch_value).isChecked = report.getStringValueListDatapart(dataPart.id, dynamicAttributesList) == "true"
    }

    private fun showComment(holder: ListItemsViewHolder, position: Int, dataPart: DataPart){
        holder.itemView.findViewById<TextView>(R.id.dataPartName).text = dataPart.name
        // The last row offers Done on the keyboard, and every other row offers Next to move focus
        // on.
        if (position == itemCount - 1) {
            holder.itemView.findViewById<EditText>(R.id.dataPartValue).imeOptions = EditorInfo.IME_ACTION_DONE
        } else {
            holder.itemView.findViewById<EditText>(R.id.dataPartValue).imeOptions = EditorInfo.IME_ACTION_NEXT
        }

        val config = dataPart.config
        // A recycled view may still carry a rut row's length limit.
        holder.itemView.findViewById<EditText>(R.id.dataPartValue).filters = arrayOf<InputFilter>()

        // An unknown or missing "type" falls back to plain text input. "rut" also gets a
        // 12-character length limit.
        if (config.containsKey("type")) {
            val textType = config["type"]

            when (textType) {
                "number" -> holder.itemView.findViewById<EditText>(R.id.dataPartValue).inputType = InputType.TYPE_CLASS_NUMBER
                "text" -> holder.itemView.findViewById<EditText>(R.id.dataPartValue).inputType = InputType.TYPE_CLASS_TEXT
                "phone" -> holder.itemView.findViewById<EditText>(R.id.dataPartValue).inputType = InputType.TYPE_CLASS_PHONE
                "email" -> holder.itemView.findViewById<EditText>(R.id.dataPartValue).inputType = InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                "rut" -> {
                    holder.itemView.findViewById<EditText>(R.id.dataPartValue).inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    holder.itemView.findViewById<EditText>(R.id.dataPartValue).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(12))
                }
                else -> holder.itemView.findViewById<EditText>(R.id.dataPartValue).inputType = InputType.TYPE_CLASS_TEXT
            }
        } else {
            holder.itemView.findViewById<EditText>(R.id.dataPartValue).inputType = InputType.TYPE_CLASS_TEXT
        }

        // Only a Boolean true allows unlimited lines. Any other value, or no key, keeps the field
        // to one line.
        if (config.containsKey("multiline")) {
            if (config["multiline"] == true) {
                holder.itemView.findViewById<EditText>(R.id.dataPartValue).maxLines = Integer.MAX_VALUE
            } else {
                holder.itemView.findViewById<EditText>(R.id.dataPartValue).maxLines = 1
            }
        } else {
            holder.itemView.findViewById<EditText>(R.id.dataPartValue).maxLines = 1
        }

        if (config.containsKey("hint")) {

            holder.itemView.findViewById<EditText>(R.id.dataPartValue).hint = config["hint"] as String

        } else {

            holder.itemView.findViewById<EditText>(R.id.dataPartValue).hint = "No hint"

        }

        // Labels read the report's own stored value, ignoring pending edits. Other rows read it
        // through the pending map.
        if (dataPart.dataPartType == "label") {

            holder.itemView.findViewById<EditText>(R.id.dataPartValue).setText(report.getStringValue(dataPart.id))
        } else {
            holder.itemView.findViewById<EditText>(R.id.dataPartValue).setText(report.getStringValueListDatapart(dataPart.id, dynamicAttributesList))
        }

        // A data part error is shown only while the field is empty. Otherwise any earlier error
        // icon is cleared.
        if (dataPart.error != null) {
           if(holder.itemView.findViewById<EditText>(R.id.dataPartValue).text.length == 0){
               holder.itemView.findViewById<EditText>(R.id.dataPartValue).setError(dataPart.error.message)
           } else{
               holder.itemView.findViewById<EditText>(R.id.dataPartValue).setError(null)
           }
        } else {
            holder.itemView.findViewById<EditText>(R.id.dataPartValue).setError(null)
        }

    }

    private fun showListDataPart(holder: ListItemsViewHolder, position: Int, dataPart: DataPart) {

        val ft = mFragment.childFragmentManager.beginTransaction()

        // Each row gets its own container id so the child fragment can be attached to it
        // The row is the container; after its first bind it no longer has the layout's id.
        val layout = holder.itemView as FrameLayout
        layout.id = position + 101

        // The tag joins the position and the text "101", so position 3 gives "fragment3101" with
        // container id 104. A fragment already added for that row is reattached, not created
        // again.
        val f = mFragment.childFragmentManager.findFragmentByTag("fragment" + position + "101")

        if (f == null) {
            val fragment = ItemListFragment.newInstance(report.id, dataPart.id)

            ft.add(position + 101, fragment, "fragment" + position + "101")
        } else {
            ft.attach(f)
        }

        ft.commit()

    }

    private fun showSearchable(holder: ListItemsViewHolder, position: Int, dataPart: DataPart){
        holder.itemView.findViewById<TextView>(R.id.searchable_name).text = dataPart.name

        // The value is a JSON object string, and a null or empty value shows the hint text.
        val searchableItems = report.getStringValueSearcheablelistDatapart(dataPart.id, dynamicAttributesList)

        if (searchableItems.isNullOrEmpty()){
            holder.itemView.findViewById<TextView>(R.id.searchable_value).setText(R.string.searcheable_hint)
        } else {
            // JSONObject throws a JSONException if the stored string is not valid JSON.
            val jsonObject = JSONObject(searchableItems)

            // With several entries allowed, the "name" of each object in "items" is joined, so A
            // and B give "A, B, " and the last two characters are cut to leave "A, B".
            if (mDataparts[holder.adapterPosition].config["allow_multiple"] == true){
                val jsonArray = jsonObject.getJSONArray("items")
                var items = ""

                for (j in jsonArray.iterator()){
                    items += j.getString("name") + ", "
                }

                // No items show the hint, as an empty value does.
                holder.itemView.findViewById<TextView>(R.id.searchable_value).setText(if (items.isEmpty()) mFragment.getString(R.string.searcheable_hint) else items.substring(0, items.length - 2))
            } else {
                holder.itemView.findViewById<TextView>(R.id.searchable_value).setText(jsonObject.get("value").toString())
            }
        }
        if (dataPart.error != null) {
            val valueView = holder.itemView.findViewById<TextView>(R.id.searchable_value)
            // An error shows only while the hint is displayed. Once a value is present, the error
            // is also cleared on the data part itself, so later binds no longer flag it.
            if (valueView.text == mFragment.resources.getString(R.string.searcheable_hint)){
                valueView.setError(dataPart.error.message)
            } else{
                valueView.setError(null)
                dataPart.setError(null)
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.searchable_value).setError(null)
        }
    }

    /**
     * Loads the report by id from the DAO session and replaces the adapter's copy, then rebinds
     * all rows. Pending edits in dynamicAttributesList are kept.
     */
    fun refresAdapter(reportId: String){
        report = DaoHelper
                .session
                .reportDao
                .load(reportId)
        this.notifyDataSetChanged()
    }

    /**
     * Both branches store the whole map under the data part id, replacing any earlier map, then
     * rebind every row so the new selection shows.
     */
    fun saveSearchableTable(mMap: HashMap<String, Any>, datapartId: String, islist: Boolean){
        if (dynamicAttributesList.containsKey(datapartId)) {

            dynamicAttributesList.put(datapartId, mMap)
            notifyDataSetChanged()
        } else {
            dynamicAttributesList.put(datapartId, mMap)
            notifyDataSetChanged()
        }
    }

    /**
     * Keeps a map for each data part and overwrites only its "value" key. Other keys, such as
     * those stored by saveSearchableTable, stay in place. The stored value must be a HashMap for
     * the cast to succeed.
     */
    fun save (dataPartId: String, text: Any, listid: String) {

        if (dynamicAttributesList.containsKey(dataPartId)) {
            var map: HashMap<String, Any> = dynamicAttributesList.getValue(dataPartId) as HashMap<String, Any>
            map.put("value", text)

            print(dynamicAttributesList.toString())



        } else {
            val map: HashMap<String, Any> = HashMap<String, Any>()
            map.put("value", text)
            dynamicAttributesList.put(dataPartId, map)

            print(dynamicAttributesList.toString())
            print(report.toString())
        }
    }

    fun saveDynamicAtributes(v: View?){
        // HashMap.clone makes a shallow copy, so the inner maps are shared and only the outer map
        // survives the clear below.
        val dynamicAttributesAux = dynamicAttributesList.clone() as HashMap<String, Any>
        // Validation checks every data part in the adapter against the live pending map.
        val hasError: Boolean = report.hasErrorDatapartFields(mDataparts, dynamicAttributesList)
        if(hasError != true){
            val rootObject = JSONObject()

            // Each pending entry becomes a JSON object keyed by its data part id, with "id" added
            // when missing. For example, d1 with value "x" becomes {"d1":{"value":"x","id":"d1"}}.
            for (entry in dynamicAttributesAux.entries){
                val objVal = entry.value as HashMap<String, String>
                val attribute = JSONObject()
                for (field in objVal.entries){
                    attribute.put(field.key, field.value)
                }
                if (!attribute.has("id")){
                    attribute.put("id", entry.key)
                }
                rootObject.put(entry.key, attribute)
            }

            // The request is queued asynchronously with empty callbacks. The report is updated and
            // the toast shown right away, whatever the request's outcome.
            val apiCall: Call<ServiceModel> = RestAdapter.getInstance().getApi().saveActivity(report.id, listId, rootObject, "act")

            apiCall.enqueue(object : Callback<ServiceModel> {

                override fun onFailure(call: Call<ServiceModel>, t: Throwable) {

                }

                override fun onResponse(call: Call<ServiceModel>, response: Response<ServiceModel>) {
                }

            })
            report.saveValueInDynamicAttributeDataparList(listId, dynamicAttributesAux )
            Toast.makeText(mFragment.context, "Se ha guardado la actividad", Toast.LENGTH_SHORT).show()
            // Emptying the buffer makes every row fall back to the report's newly saved values on
            // the rebind below.
            dynamicAttributesList.clear()
        }else{
            Toast.makeText(mFragment.context, "Debe Completar los campos requeridos", Toast.LENGTH_SHORT).show()
        }
        // The keyboard is hidden and the rows rebound whether or not validation passed.
        if(v != null) v.hideKeyboard()
        notifyDataSetChanged()
    }

    // Lets a JSONArray of objects be walked with a for loop
    operator fun JSONArray.iterator(): Iterator<JSONObject>
            = (0 until length()).asSequence().map { get(it) as JSONObject }.iterator()

    /**
     * Hides the soft keyboard for the window this view is attached to.
     */
    fun View.hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * Returns the first map that has the given id as a key, as the same instance rather than a
     * copy, or a new empty map when none matches.
     */
    fun dataPartReadHelper(id: String, map: ArrayList<Map<String, Any>>): HashMap<String, Any> {
        var newMap: HashMap<String, Any> = HashMap()
        for (m in map) {
            if (m.containsKey(id)) {
                newMap = m as HashMap<String, Any>
                break
            }
        }
        return newMap
    }

    /**
     * Any "dialog" fragment already shown is removed, and the transaction is added to the back
     * stack, before a new one is shown.
     */
    fun showFragmentDialog(v: View?){
        val ft = mFragment.childFragmentManager.beginTransaction()

        val prev = mFragment.childFragmentManager.findFragmentByTag("dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)

        // The dialog opens only when the report already holds saved dynamic attributes for this
        // list. Otherwise a toast reports that there is nothing to show.
        if(report.dynamicAttributes.containsKey(listId)){
            val newFragment = ListActivitiesDialogFragment.newInstance(listId, report.id)
            newFragment.show(ft, "dialog")
        } else {
            Toast.makeText(mFragment.context, "No hay elementos para mostrar", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Row kinds returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder. A dataPartType outside them yields -1.
     */
    companion object {
        private val VIEW_TYPE_COMMENT = 0
        private val VIEW_TYPE_LABEL = 1
        private val VIEW_TYPE_LIST = 2
        private val VIEW_TYPE_SWITCH = 3
        private val VIEW_TYPE_TABLE = 4
    }

}
