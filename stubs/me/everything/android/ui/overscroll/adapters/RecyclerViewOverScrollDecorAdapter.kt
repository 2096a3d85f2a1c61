// Stand-in for overscroll-decor's RecyclerViewOverScrollDecorAdapter, for the support RecyclerView (the served AAR's copy takes an AndroidX one).
package me.everything.android.ui.overscroll.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

class RecyclerViewOverScrollDecorAdapter(private val recyclerView: RecyclerView) : IOverScrollDecoratorAdapter {
    private val horizontal get() = recyclerView.layoutManager?.canScrollHorizontally() == true
    override fun getView(): View = recyclerView
    override fun isInAbsoluteStart() =
        if (horizontal) !recyclerView.canScrollHorizontally(-1) else !recyclerView.canScrollVertically(-1)
    override fun isInAbsoluteEnd() =
        if (horizontal) !recyclerView.canScrollHorizontally(1) else !recyclerView.canScrollVertically(1)
}
