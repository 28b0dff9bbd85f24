package com.renvinix.echeckit.utils

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Asks for the next page when the list is scrolled to within VISIBLE_THRESHOLD rows of its end.
 * Only one page is asked at a time: the next waits until the list has grown.
 */
abstract class EndlessRecyclerViewScrollListener : RecyclerView.OnScrollListener() {
    private val VISIBLE_THRESHOLD = 5
    private var currentPage = 1
    private var previousTotalItemCount = 0
    private var loading = false
    private var enabled = true
    private var layoutManager: LinearLayoutManager? = null

    /**
     * Called with the page to load (2 for the first call after resetState) and the rows shown.
     */
    abstract fun onLoadMore(page: Int, totalItemsCount: Int)

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val manager = layoutManager ?: return
        val totalItemCount = manager.itemCount
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }
        if (enabled && !loading && manager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD > totalItemCount) {
            currentPage++
            loading = true
            onLoadMore(currentPage, totalItemCount)
        }
    }

    /**
     * Starts again from the first page, which the list now holds with itemCount rows; enabled
     * says whether more pages may exist.
     */
    fun resetState(itemCount: Int, enabled: Boolean) {
        currentPage = 1
        previousTotalItemCount = itemCount
        loading = false
        this.enabled = enabled
    }

    fun changeLayoutManager(layoutManager: RecyclerView.LayoutManager) {
        this.layoutManager = layoutManager as LinearLayoutManager
    }

    /**
     * No more pages are asked for, until resetState.
     */
    fun disable() {
        enabled = false
    }

    /**
     * The page being loaded did not come, so the next scroll asks for it again.
     */
    fun stopLoading() {
        if (loading) {
            loading = false
            currentPage--
        }
    }
}
