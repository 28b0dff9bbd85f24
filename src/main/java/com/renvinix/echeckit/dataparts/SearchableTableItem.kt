package com.renvinix.echeckit.dataparts

/**
 * A row of the searchable table: the item's name and id, and whether the user selected it. The
 * "other" row has id "-1".
 */
class SearchableTableItem(var name: String?, var isSelected: Boolean, var id: String)
