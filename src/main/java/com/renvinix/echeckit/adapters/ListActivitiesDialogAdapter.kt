/*
 * Lists activities in a dialog, one row per map in list, with a title and a value. iterateHash
 * flattens each row's map, including its nested maps, into a single pair, and onBindViewHolder
 * writes that pair into the row's two text views.
 */
package com.renvinix.echeckit.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renvinix.echeckit.R

class ListActivitiesDialogAdapter(var list: List<Map<String, Any>>) : RecyclerView.Adapter<ListActivitiesDialogAdapter.ListActivitiesDialogViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ListActivitiesDialogViewHolder {
        // parent is nullable in this signature and is asserted non-null here.
        val v = LayoutInflater.from(parent!!.context).inflate(R.layout.row_activities, parent, false)
        return ListActivitiesDialogViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ListActivitiesDialogViewHolder?, position: Int) {

        var item = list[position]
        // iterateHash always returns exactly one entry, so first() on its keys and values gives
        // that pair; {"a": {"value": "Pintura"}, "b": {"value": "OK"}} gives title Pintura and
        // value OK.
        var collectionValue = iterateHash(item).values
        var collectionName = iterateHash(item).keys
        var value = collectionValue.first()
        var title = collectionName.first()

        holder!!.itemView.findViewById<TextView>(R.id.activity_item_name).text = title
        holder.itemView.findViewById<TextView>(R.id.activity_item_value).text = value

    }

    /**
     * The outer keys are never used, and values that are not maps are skipped. With no usable
     * nested map the pair is two empty strings. A "value" that is not a String throws
     * ClassCastException at the cast, and the result follows the map's iteration order.
     */
    fun iterateHash(item: Map<String, Any>): HashMap<String, String> {
        var name = ""
        var value = ""
        val hash = hashMapOf<String, String>()
        for ((key, s) in item) {
            if (s is Map<*, *>) {
                // The first nested "value" becomes the name, later ones the value
                if ((s as Map<String, Any>).containsKey("value")) {
                    if (name.length == 0) {
                        name = s["value"] as String
                    } else {
                        value = s["value"] as String
                    }
                } else {
                    // What the nested map holds counts as if it sat here. Read back from the
                    // database it is no HashMap.
                    val (nestedName, nestedValue) = iterateHash(s).entries.first()
                    // Once a name is set, a nested name becomes the value, and a non-empty nested
                    // value then overrides it; {"x": {"y": {"value": "A"}, "z": {"value": "B"}}}
                    // gives name A and value B.
                    if (name.length == 0) name = nestedName else if (nestedName.length > 0) value = nestedName
                    if (nestedValue.length > 0) value = nestedValue
                }
            }
        }

        hash.put(name, value)

        return hash
    }

    inner class ListActivitiesDialogViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView)
}
