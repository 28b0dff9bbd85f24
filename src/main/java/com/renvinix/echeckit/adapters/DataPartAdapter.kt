/*
 * Shows a report's data parts as RecyclerView rows of five kinds (text field, embedded item list,
 * switch, searchable table picker and date picker), choosing each row's layout from the part's
 * dataPartType string. Input goes straight into the Report through saveValueInDynamicAttribute and
 * saveValueInField, and the bind methods read the values back from the Report. Listeners are
 * attached once per holder in onCreateViewHolder and find their data part through
 * holder.adapterPosition when the event fires. The isBinding flag keeps the text watcher from
 * saving the text that binding itself sets. Date picks go through selectedPosition, which the row
 * click sets before the dialog opens and onDateSet reads afterwards.
 */
package com.renvinix.echeckit.adapters

import android.content.Intent
import android.graphics.Typeface
import android.os.Build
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
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.renvinix.echeckit.R
import com.renvinix.echeckit.dataparts.ItemListFragment
import com.renvinix.echeckit.dataparts.SearchableTableActivity
import com.renvinix.echeckit.models.DataPart
import com.renvinix.echeckit.models.DataPartDao
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.report.DataPartsFragment
import com.renvinix.echeckit.report.ReportActivity
import com.renvinix.echeckit.utils.DaoHelper
import com.renvinix.echeckit.utils.Validations
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import es.dmoral.toasty.Toasty

import java.util.Calendar
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * The report reference is replaced by refreshAdapter. mFragment supplies the context, hosts the
 * child list fragments and starts the table activity. The adapter passes itself to the date dialog
 * as its listener.
 */
class DataPartAdapter(var report: Report, private val mFragment: DataPartsFragment) : RecyclerView.Adapter<DataPartAdapter.DataPartViewHolder>(), DatePickerDialog.OnDateSetListener {

    /**
     * True only while showComment runs, so that setText during binding is not saved back as user
     * input.
     */
    private var isBinding = false
    /**
     * Keyed by data part id and read with !! in showComment, so every text row's id must have an
     * entry or binding throws.
     */
    var editableMap: Map<String, Boolean> = HashMap()
    /**
     * Request code for the table activity, which mFragment starts, so its result is delivered to
     * the fragment.
     */
    private val RESULT_REQUEST_CODE = 1
    /**
     * Replaced only by setDataParts, which copies the caller's list.
     */
    var mDataParts: List<DataPart> = ArrayList()
    /**
     * Row index of the date picker that opened the dialog, or -1 before any such row is clicked;
     * onDateSet does nothing while it is negative.
     */
    var selectedPosition : Int = -1
    
    /**
     * Stores the pick twice: a display string that showDatePicker shows, and epoch milliseconds
     * under "time" that the row click reads to reopen the dialog at that date. Calendar months
     * start at 0, so monthOfYear 2 with dayOfMonth 5 is written as "5/3/" followed by the year.
     */
    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        if(selectedPosition >= 0){
            val dataPart = mDataParts[selectedPosition]
            val calendar = Calendar.getInstance()
            // Only the date fields are replaced, so the stored millis keep the current time of
            // day.
            calendar.set(year, monthOfYear, dayOfMonth)
            report.saveValueInDynamicAttribute(dataPart.id,
                    "$dayOfMonth/${monthOfYear+1}/$year")
            report.saveValueInField(dataPart.id, "time", calendar.timeInMillis )
            // Rebinds just this row so the new string replaces the hint or the old date.
            notifyItemChanged(selectedPosition)
        }
    }

    /**
     * Holds no view references; each bind looks its views up with findViewById.
     */
    inner class DataPartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun isBinding(): Boolean {
        return isBinding
    }

    fun setBinding(isBinding: Boolean) {
        this.isBinding = isBinding
    }

    /**
     * Dispatches on the type from getItemViewType; type -1 matches no branch, so such rows stay
     * unbound.
     */
    override fun onBindViewHolder(holder: DataPartViewHolder, position: Int) {
        val dataPart = mDataParts[position]
        val itemViewType = holder.itemViewType
        if (itemViewType == VIEW_TYPE_COMMENT) {
            showComment(holder, position, dataPart)
        } else if (itemViewType == VIEW_TYPE_LIST) {
            showListDataPart(holder, position, dataPart)
        } else if (itemViewType == VIEW_TYPE_SWITCH) {
            showSwitch(holder, position, dataPart)
        } else if (itemViewType == VIEW_TYPE_TABLE) {
            showSearchable(holder, position, dataPart)
        } else if(itemViewType == VIEW_TYPE_DATE_PICKER) {
            showDatePicker(holder, position, dataPart)
        }
    }

    /**
     * editableMap is kept by reference, while the list is copied so later changes to the caller's
     * list do not reach the adapter without a notify.
     */
    fun setDataParts(dataParts: List<DataPart>, editableMap: Map<String, Boolean>) {
        this.editableMap = editableMap
        this.mDataParts = ArrayList(dataParts)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mDataParts.size
    }

    /**
     * The text-field type keeps this first inflation. Every other known type inflates its own
     * layout and replaces holder, so listeners close over the holder that is returned. Type -1
     * gets this layout with no listener.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataPartViewHolder {
        var rowView = LayoutInflater.from(parent.context).inflate(R.layout.data_part_row, parent,
                false)
        var holder = DataPartViewHolder(rowView)
        if (viewType == VIEW_TYPE_COMMENT) {
            //wrapped inside comment layout
            rowView.findViewById<EditText>(R.id.dataPartValue).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                // showComment calls setText, which fires this watcher; the isBinding check stops
                // that value from being written again.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (!isBinding()) {
                        val dataPart = mDataParts[holder.adapterPosition]
                        // Mask strings
                        var newText = s
                        // For rut or currency parts, the field's current text is reformatted. If
                        // the result differs, the watcher removes itself before setText so the
                        // replacement does not re-enter it, moves the cursor to the end, and adds
                        // itself back.
                        if(dataPart.config["type"]=="rut" || dataPart.config["format"] == "currency") {
                            if(dataPart.config["type"]=="rut") newText =
                                    Validations.formatearRut(rowView.findViewById<EditText>(R.id.dataPartValue).text.toString())
                            else newText = Validations.formatNumberAsCurrency(rowView.findViewById<EditText>(R.id.dataPartValue).text.toString())
                            if (newText != rowView.findViewById<EditText>(R.id.dataPartValue).text.toString()) {
                                //set new text
                                rowView.findViewById<EditText>(R.id.dataPartValue).removeTextChangedListener(this)
                                rowView.findViewById<EditText>(R.id.dataPartValue).setText(newText)
                                rowView.findViewById<EditText>(R.id.dataPartValue).setSelection(rowView.findViewById<EditText>(R.id.dataPartValue).length())
                                rowView.findViewById<EditText>(R.id.dataPartValue).addTextChangedListener(this)
                            }
                        }
                        // Saves the masked text when masking ran, otherwise the raw input, and
                        // only when it differs from the stored value.
                        if(newText.toString() != report.getStringValue(dataPart.id))
                            report.saveValueInDynamicAttribute(dataPart.id, newText.toString())
                    }
                }

                override fun afterTextChanged(s: Editable?) {}
            })

        } else if (viewType == VIEW_TYPE_LIST) {
            //wrapped inside FrameLayout, no input needed
            rowView = LayoutInflater.from(parent.context).inflate(R.layout.item_list_row, parent,
                    false)
            holder = DataPartViewHolder(rowView)
        } else if (viewType == VIEW_TYPE_SWITCH) {
            //wrapped inside based switch layout
            rowView = LayoutInflater.from(parent.context).inflate(R.layout.switch_row, parent,
                    false)
            holder = DataPartViewHolder(rowView)
            rowView.findViewById<SwitchCompat>(R.id.switch_value).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    // This listener has no isBinding check, so the isChecked assignment in
                    // showSwitch also reaches it whenever it changes the switch state.
                    val dataPart = mDataParts[holder.adapterPosition]
                    report.saveValueInDynamicAttribute(dataPart.id, isChecked.toString())
                }
            })
        } else if(viewType == VIEW_TYPE_TABLE) {
            //wrapped inside based searchable layout
            rowView = LayoutInflater.from(parent.context).inflate(R.layout.searchable_row, parent,
                    false)
            holder = DataPartViewHolder(rowView)
            // A parentless collection opens the table at once. Otherwise the first data part whose
            // collection is the parent collection must already have a value in the report, or an
            // error toast naming the parent collection is shown. first() needs at least one
            // matching data part.
            rowView.findViewById<LinearLayout>(R.id.searchable_item).setOnClickListener(object :View.OnClickListener{
                override fun onClick(view: View){
                    val dataPart = mDataParts[holder.adapterPosition]
                    val collection = dataPart.collection
                    if(collection == null || collection.parentCollection == null) openTable(dataPart)
                    else{
                        val parentDataPart = DaoHelper
                                .session.dataPartDao
                                .queryBuilder()
                                .where(DataPartDao.Properties.CollectionId.eq(collection.getParentCollectionId()))
                                .list().first()
                        if(!report.hasDynamicAttribute(parentDataPart.id))
                            Toasty.error(mFragment.context, collection.parentCollection.name + " no seleccionado").show()
                        else openTable(dataPart)
                    }
                }
            })
        } else if(viewType == VIEW_TYPE_DATE_PICKER) {
            //wrapped inside based DatePicker layout
            rowView = LayoutInflater.from(parent.context).inflate(R.layout.date_picker_row, parent, false)
            holder = DataPartViewHolder(rowView)
            // The whole row opens the dialog. It starts at the stored "time" or at today, and
            // today is the minimum, so earlier dates cannot be picked. selectedPosition is set
            // before show so onDateSet knows which row to update.
            rowView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(view: View) {
                    val now = Calendar.getInstance()
                    val dataPart = mDataParts[holder.adapterPosition]
                    // Start from the previously chosen date, if any
                    val time = report.getLongValue(dataPart.id, "time")
                    if (time != null) now.time = Date(time)
                    val datePickerDialog = DatePickerDialog.newInstance(this@DataPartAdapter, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
                    datePickerDialog.setMinDate(Calendar.getInstance())
                    selectedPosition = holder.adapterPosition
                    datePickerDialog.setThemeDark(true)
                    datePickerDialog.show((mFragment.activity.fragmentManager), "Datepickerdialog")
                }
            })
        }
        return holder
    }

    /**
     * The host activity must be a ReportActivity, because its selectedCommune is sent as the table
     * filter. allow_multiple is put as a nullable Boolean, so it is null when the config lacks it.
     * The report is reloaded before the activity is launched.
     */
    fun openTable(dataPart: DataPart) {
        val reportAct = (mFragment.activity as ReportActivity)
        val intent = Intent(mFragment.context, SearchableTableActivity::class.java)
        intent.putExtra("allow_multiple", dataPart.config["allow_multiple"] as Boolean?)
        intent.putExtra("idreport", report.id)
        intent.putExtra("position", dataPart.position)
        intent.putExtra("dataPartId", dataPart.id)
        intent.putExtra("filter", reportAct.selectedCommune)
        intent.putExtra("isDatapartList", false)
        refreshAdapter(report.id)
        mFragment.startActivityForResult(intent, RESULT_REQUEST_CODE)
    }

    /**
     * A null or unlisted dataPartType gives -1, which matches no view type constant.
     */
    override fun getItemViewType(position: Int): Int {
        var type = -1
        val dataPartType = mDataParts[position].dataPartType
        if (dataPartType != null) {
        when (dataPartType) {
            "searchable_table" -> type = VIEW_TYPE_TABLE
            "switch" -> type = VIEW_TYPE_SWITCH
            "list" -> type = VIEW_TYPE_LIST
            "comment" -> type = VIEW_TYPE_COMMENT
            "date_picker" -> type = VIEW_TYPE_DATE_PICKER

        } }
        return type
    }

    /**
     * Loads the report again through the DAO session and swaps the reference that every listener
     * and bind reads, then rebinds all rows.
     */
    fun refreshAdapter(reportId: String) {
        report = DaoHelper.session.getReportDao().load(reportId)
        notifyDataSetChanged()
    }

    /**
     * Lets a JSONArray be used in a for loop inside this adapter; each element is cast to
     * JSONObject, so a non-object element throws ClassCastException.
     */
    operator fun JSONArray.iterator(): Iterator<JSONObject> = (0 until length()).asSequence().map { get(it) as JSONObject }.iterator()

    /**
     * Rows are recycled, so every property is set on every path and nothing carries over from the
     * row this view last showed.
     */
    fun showComment(holder: DataPartViewHolder, position: Int, dataPart: DataPart) {
        isBinding = true
        holder.itemView.findViewById<TextView>(R.id.dataPartName).text = dataPart.name
        // The last row's keyboard action is Done and the others move to Next.
        if (position == itemCount - 1) {
            holder.itemView.findViewById<EditText>(R.id.dataPartValue).imeOptions = EditorInfo.IME_ACTION_DONE
        } else {
            holder.itemView.findViewById<EditText>(R.id.dataPartValue).imeOptions = EditorInfo.IME_ACTION_NEXT
        }

        val config = dataPart.config
        val filters = ArrayList<InputFilter>()
        if (config.containsKey("type")) {
            val type = config["type"]
            if (type == "number") {
                holder.itemView.findViewById<EditText>(R.id.dataPartValue).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

                // On Android O and newer, number rows and their children are kept out of autofill.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) holder.itemView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS;
            } else if (type == "text") {
                holder.itemView.findViewById<EditText>(R.id.dataPartValue).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES

            } else if (type == "email") {
                holder.itemView.findViewById<EditText>(R.id.dataPartValue).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }else if (type == "phone") {
                holder.itemView.findViewById<EditText>(R.id.dataPartValue).inputType = InputType.TYPE_CLASS_PHONE
            } else if(type == "rut"){
                holder.itemView.findViewById<EditText>(R.id.dataPartValue).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                holder.itemView.findViewById<EditText>(R.id.dataPartValue).typeface = Typeface.SANS_SERIF
                // A rut gets a 12-character limit; if max_length is also set, both filters apply
                // and the smaller limit wins.
                filters.add(InputFilter.LengthFilter(12))
            } else {
                holder.itemView.findViewById<EditText>(R.id.dataPartValue).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            }
        } else {
            holder.itemView.findViewById<EditText>(R.id.dataPartValue).inputType = InputType.TYPE_CLASS_TEXT
        }

        if (config.containsKey("max_length")) {
            // The config value must be a Double; for example 50.0 becomes a limit of 50.
            val maxLength = (config["max_length"] as Double).toInt()
            filters.add(InputFilter.LengthFilter(maxLength))
        }

        // Assigned on every bind, so an empty list clears the filters left by a previous row.
        holder.itemView.findViewById<EditText>(R.id.dataPartValue).filters = filters.toTypedArray<InputFilter>()

        if (config.containsKey("hint")) {
            holder.itemView.findViewById<EditText>(R.id.dataPartValue).hint = config["hint"] as String
        } else {
            holder.itemView.findViewById<EditText>(R.id.dataPartValue).hint = "No hint"
        }

        if (config.containsKey("multiline")) {
            // Only a Boolean true allows multiple lines; any other value, or no key, makes the
            // field single-line.
            if (config["multiline"] == true) {
                holder.itemView.findViewById<EditText>(R.id.dataPartValue).maxLines = Integer.MAX_VALUE
                holder.itemView.findViewById<EditText>(R.id.dataPartValue).isSingleLine = false
            } else {
                holder.itemView.findViewById<EditText>(R.id.dataPartValue).isSingleLine = true
            }
        } else {
            holder.itemView.findViewById<EditText>(R.id.dataPartValue).isSingleLine = true
        }

        //Set text
        holder.itemView.findViewById<EditText>(R.id.dataPartValue).setText(report.getStringValue(dataPart.id))

        //Set error
        if (dataPart.error != null) {
            holder.itemView.findViewById<EditText>(R.id.dataPartValue).error = dataPart.error.message
        } else {
            holder.itemView.findViewById<EditText>(R.id.dataPartValue).error = null
        }

        //Check if editable
        holder.itemView.findViewById<EditText>(R.id.dataPartValue).isEnabled = editableMap[dataPart.id]!!
        // Cleared only after setText, so from now on the watcher saves edits.
        isBinding = false
    }

    /**
     * With allow_multiple the stored value must be a JSON object holding an "items" array, and the
     * item names are joined. For example, names A and B build "A, B, ", which is trimmed to "A,
     * B". An empty stored string or an empty array shows the hint instead.
     */
    fun showSearchable(holder : DataPartViewHolder, position: Int, dataPart: DataPart){
        holder.itemView.findViewById<TextView>(R.id.searchable_name).setText(dataPart.name)

        val searchableItems = if (mDataParts[holder.adapterPosition].config["allow_multiple"] == true) {
            report.getStringValueSearcheable(dataPart.id)
        } else {
            report.getStringValue(dataPart.id)
        }

        if(searchableItems == ""){
            holder.itemView.findViewById<TextView>(R.id.searchable_value).setText(dataPart.hint)
        } else if (mDataParts[holder.adapterPosition].config["allow_multiple"] == true) {
            Timber.d("Searchable items: $searchableItems")
            val jsonArray = JSONObject(searchableItems).getJSONArray("items")
            if(jsonArray.length() > 0){
                var items = ""
                for (j in jsonArray){
                    items += j.getString("name") + ", "
                }
                if(items.length > 2){
                    holder.itemView.findViewById<TextView>(R.id.searchable_value).setText(items.substring(0, items.length - 2))
                }
            }else{
                holder.itemView.findViewById<TextView>(R.id.searchable_value).setText(dataPart.hint)
            }

        } else{
            holder.itemView.findViewById<TextView>(R.id.searchable_value).setText(searchableItems)
        }

        // The error is shown only while the hint is displayed. Once a value is shown, the error is
        // cleared on the DataPart as well, so it does not come back on the next bind.
        if (dataPart.error != null) {
            if(holder.itemView.findViewById<TextView>(R.id.searchable_value).text == dataPart.hint){
                holder.itemView.findViewById<TextView>(R.id.searchable_value).error = dataPart.error.message
            }else{
                holder.itemView.findViewById<TextView>(R.id.searchable_value).error = null
                dataPart.error = null
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.searchable_value).error = null
        }
    }
    
    fun showDatePicker(holder: DataPartViewHolder, position: Int, dataPart: DataPart){
        holder.itemView.findViewById<TextView>(R.id.date_picker_name).text = dataPart.name

        // Same rule as the searchable row, but based on whether the report has a stored value,
        // since the text is set only below.
        if (dataPart.error != null) {
            // The hint is set below exactly when no date is stored; the text is not set yet and may
            // be empty or another row's date.
            if(!report.hasDynamicAttribute(dataPart.id)){
                holder.itemView.findViewById<TextView>(R.id.date_value).error = dataPart.error.message
            }else{
                holder.itemView.findViewById<TextView>(R.id.date_value).error = null
                dataPart.error = null
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.date_value).error = null
        }

        // The stored string is the one onDateSet writes, day/month/year with a 1-based month.
        if(report.hasDynamicAttribute(dataPart.id))
            holder.itemView.findViewById<TextView>(R.id.date_value).text = report.getStringValue(dataPart.id)
        else
            holder.itemView.findViewById<TextView>(R.id.date_value).text = dataPart.hint

        
    }

    /**
     * The switch is on only when the stored value is "true"; a missing value or any other value
     * turns it off.
     */
    private fun showSwitch(holder: DataPartViewHolder, position: Int, dataPart: DataPart) {
        /*set DataPart Item Name*/
        holder.itemView.findViewById<TextView>(R.id.switch_name).text = dataPart.name
        /*checked only when the stored value is "true"*/
 
        val check = report.getStringValue(dataPart.id)
        holder.itemView.findViewById<SwitchCompat>(R.id.switch_value).isChecked = (check == "true")
    }

    /**
     * Each list row's FrameLayout gets the id position + 1, so row 0 gets id 1 and no id is 0. A
     * child ItemListFragment tagged by position is added to it once, and later binds reattach the
     * existing fragment. commit runs the transaction later, not at once.
     */
    private fun showListDataPart(holder: DataPartViewHolder, position: Int, dataPart: DataPart) {
        val ft = mFragment.childFragmentManager.beginTransaction()
        // The row is the container; after its first bind it no longer has the layout's id.
        val layout = holder.itemView as FrameLayout
        // Give each row's container its own id so the child fragment can be attached to it
        layout.id = position + 1
        val f = mFragment.childFragmentManager.findFragmentByTag("fragment$position")
        if (f == null) {
            val fragment = ItemListFragment.newInstance(report.getId(), dataPart.id)
            ft.add(position + 1, fragment, "fragment$position")
        } else {
            ft.attach(f)
        }
        ft.commit()

    }

    /**
     * Row kinds returned by getItemViewType. They must stay distinct and must not equal -1, which
     * means an unknown type.
     */
    companion object {
        private const val VIEW_TYPE_COMMENT = 0
        private const val VIEW_TYPE_DATE_PICKER = 4
        private const val VIEW_TYPE_LIST = 1
        private const val VIEW_TYPE_SWITCH = 2
        private const val VIEW_TYPE_TABLE = 3
    }
}
