// Stand-in for overscroll-decor's RecyclerViewOverScrollDecorAdapter, for the support RecyclerView (the served AAR's copy takes an AndroidX one); vertical lists only, as the app uses it.
package me.everything.android.ui.overscroll.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

class RecyclerViewOverScrollDecorAdapter(private val recyclerView: RecyclerView) : IOverScrollDecoratorAdapter {
    override fun getView(): View = recyclerView
    override fun isInAbsoluteStart() = !recyclerView.canScrollVertically(-1)
    override fun isInAbsoluteEnd() = !recyclerView.canScrollVertically(1)
}
