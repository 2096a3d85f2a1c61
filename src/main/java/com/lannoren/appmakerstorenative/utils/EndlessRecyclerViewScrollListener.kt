/*
 * A RecyclerView scroll listener that, on each scroll, reads the visible range from its
 * LinearLayoutManager and calls onLoadMore for the next page when the list nears its loading edge.
 * setLayoutManager must be called first, and the owner sets totalPagesCount, isReverseMode and
 * headersCount.
 */
package com.lannoren.appmakerstorenative.utils

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Pages a list as it scrolls: forward from STARTING_PAGE_INDEX towards totalPagesCount (more rows
 * near the end), or in reverse mode from totalPagesCount back to STARTING_PAGE_INDEX (near the top,
 * below the headersCount header rows).
 */
abstract class EndlessRecyclerViewScrollListener : RecyclerView.OnScrollListener() {
    var totalPagesCount = 0
    var isReverseMode = false
    var headersCount = 0
    private var requestedPages = 0
    private var loading = false
    private var lastItemCount = 0
    private var layoutManager: RecyclerView.LayoutManager? = null

    // The last page asked for (the first one is loaded by the owner).
    val currentPage: Int
        get() = if (isReverseMode) totalPagesCount - requestedPages else STARTING_PAGE_INDEX + requestedPages

    /**
     * With 3 pages, forward mode requests pages 2 and 3 and reports all loaded at page 3. Reverse
     * mode requests pages 2 and 1 and stops at page 1.
     */
    val isAllDataLoaded: Boolean
        get() = if (isReverseMode) currentPage <= STARTING_PAGE_INDEX else currentPage >= totalPagesCount

    abstract fun onLoadMore(page: Int, totalItemsCount: Int)

    fun setLayoutManager(lm: RecyclerView.LayoutManager?) {
        layoutManager = lm
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val lm = layoutManager as? LinearLayoutManager ?: return
        onPositions(lm.findFirstVisibleItemPosition(), lm.findLastVisibleItemPosition(), lm.itemCount)
    }

    // A page is loading until the row count grows.
    private fun onPositions(firstVisible: Int, lastVisible: Int, itemCount: Int) {
        if (loading && itemCount > lastItemCount) loading = false
        lastItemCount = itemCount
        // firstVisible is negative before any row has been laid out.
        if (loading || isAllDataLoaded || firstVisible < 0) return
        val nearEdge = if (isReverseMode) firstVisible - headersCount <= VISIBLE_THRESHOLD
        else lastVisible + VISIBLE_THRESHOLD >= itemCount - 1
        // Forward example: 20 rows with the last visible at 17 gives 19 >= 19, so a page loads.
        // Reverse with 1 header and the first visible at 3 gives 2 <= 2.
        if (nearEdge) {
            requestedPages++
            loading = true
            onLoadMore(currentPage, itemCount)
        }
    }

    companion object {
        const val STARTING_PAGE_INDEX = 1
        private const val VISIBLE_THRESHOLD = 2
    }
}
