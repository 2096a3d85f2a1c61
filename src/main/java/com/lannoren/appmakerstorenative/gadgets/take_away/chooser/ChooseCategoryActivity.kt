/*
 * Loads the gadget's category items in one request and flattens them into an indented depth-first
 * list led by an "all categories" row. It checks the row of the current category and returns the
 * tapped row. rows and the adapter labels are built in step, so a list position indexes rows
 * directly, and rows[0] is null for the "all categories" row. The activity owns its own spice
 * manager, started in onCreate and stopped in onDestroy.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.chooser

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.lannoren.appmakerstorenative.AMSApplication
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.ApiCallRequest
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayGadgetItemWrapper

// The gadget's category tree; returns the picked category under CATEGORY_ARG (null: all categories, the top level).
class ChooseCategoryActivity : AppCompatActivity() {
    private val spiceManager = AppSpiceManager(true)
    private val rows = ArrayList<RealmTakeAwayItem?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_category)
        setTitle(R.string.take_away_choose_category)
        val list = findViewById<ListView>(R.id.lvCategories)
        // rows[position] is null for the first row, so the caller then reads a null category,
        // which means all.
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra(CATEGORY_ARG, rows[position]))
            finish()
        }
        spiceManager.start(AMSApplication.get(this).apiComponent.api)
        val gadgetId = intent.getLongExtra("gadget_id", 0)
        val request = ApiCallRequest { it.getTakeAwayGadgetItems(gadgetId, null, 1, 1000, null, "all", "category") }
        spiceManager.execute(request, object : BaseErrorRequestListener<TakeAwayGadgetItemWrapper>(this) {
            override fun onRequestSuccess(result: TakeAwayGadgetItemWrapper?) {
                val all = result?.items ?: emptyList()
                val labels = arrayListOf(getString(R.string.take_away_all_categories))
                rows.add(null)
                // Depth-first: each category is followed at once by its children, indented four
                // spaces deeper than itself.
                fun add(level: List<RealmTakeAwayItem>, depth: Int) {
                    level.forEach { c ->
                        rows.add(c)
                        labels.add("    ".repeat(depth) + c.name)
                        add(all.filter { it.parentId == c.id }, depth + 1)
                    }
                }
                // Roots are items whose parentId matches no loaded item, so orphans appear at the
                // top level. For example, A (id 1, parent 0) and B (id 2, parent 1) give rows
                // null, A, B with labels for all, "    A" and "        B".
                add(all.filter { c -> all.none { it.id == c.parentId } }, 1)
                list.adapter = ArrayAdapter(this@ChooseCategoryActivity, android.R.layout.simple_list_item_activated_1, labels)
                list.choiceMode = ListView.CHOICE_MODE_SINGLE
                val currentId = intent.getParcelableExtra<RealmTakeAwayItem>(ITEM_ARG)?.id
                // With no current category, currentId is null and matches only rows[0], so "all
                // categories" is checked.
                list.setItemChecked(rows.indexOfFirst { it?.id == currentId }, true)
            }

            // Hides the progress view whatever the outcome of the request.
            override fun onRequestFinished(success: Boolean) {
                findViewById<View>(android.R.id.progress).visibility = View.GONE
            }
        })
    }

    override fun onDestroy() {
        spiceManager.shouldStop()
        super.onDestroy()
    }

    companion object {
        const val CATEGORY_CHOOSER_REQUEST_CODE = 31
        const val CATEGORY_ARG = "category_arg"
        private const val ITEM_ARG = "current_category"

        fun start(fragment: Fragment, item: RealmTakeAwayItem?, gadgetId: Long) {
            val intent = Intent(fragment.context, ChooseCategoryActivity::class.java)
                    .putExtra("gadget_id", gadgetId).putExtra(ITEM_ARG, item)
            fragment.startActivityForResult(intent, CATEGORY_CHOOSER_REQUEST_CODE)
        }
    }
}
