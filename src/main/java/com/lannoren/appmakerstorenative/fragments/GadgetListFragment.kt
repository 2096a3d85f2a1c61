/*
 * Lists every stored gadget by title and opens the tapped one. The take_away gadget opens
 * TakeAwayActivity. Every other gadget opens GadgetActivity with a fragment class name built from
 * its key. Both receive the gadget id under "gadget_id".
 */
package com.lannoren.appmakerstorenative.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.utils.WordUtils

/** The app's gadgets by title; a tap opens the gadget. */
class GadgetListFragment : BaseAppFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_gadget_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // realm comes from BaseAppFragment; the query has no sort, so rows keep Realm's order.
        val gadgets = realm.where(RealmGadget::class.java).findAll()
        val rv = view.findViewById<RecyclerView>(R.id.rvGadgets)
        rv.layoutManager = LinearLayoutManager(activity)
        rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = gadgets.size

            // The root view of simple_list_item_1 is a TextView, which is why onBindViewHolder can
            // cast itemView.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val gadget = gadgets[position]
                (holder.itemView as TextView).text = gadget.title
                // Set on every bind, so a recycled row opens the gadget it now shows.
                holder.itemView.setOnClickListener { open(gadget) }
            }
        }
    }

    private fun open(gadget: RealmGadget) {
        // A detached fragment has no activity, so the tap does nothing.
        val ctx = activity ?: return
        val args = Bundle()
        args.putLong("gadget_id", gadget.id)
        val intent = if (gadget.key == "take_away") {
            TakeAwayActivity.getStartIntent(ctx, false, args)
        } else {
            val pkg = "com.lannoren.appmakerstorenative.gadgets.${gadget.key}"
            // Key "form_editor" gives the package
            // com.lannoren.appmakerstorenative.gadgets.form_editor. The class name is that
            // package, a dot, WordUtils.capitalizeGadgetKey("form_editor") and "MainFragment".
            GadgetActivity.getStartIntent(ctx, "$pkg.${WordUtils.capitalizeGadgetKey(gadget.key)}MainFragment", args)
        }
        startActivity(intent)
    }

    companion object {
        @JvmStatic fun newInstance(): Fragment = GadgetListFragment()
    }
}
