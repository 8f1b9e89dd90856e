/*
 * Shows timestamp providers as RecyclerView rows of name and URL, from the adapter's own copy of
 * the list. setProviders replaces the whole list, and deleteItem drops one row by position.
 * getItem lets a caller look up the provider behind a position, and a row tap reports its provider
 * to the listener set with setOnClickListener.
 */
package com.belvovio.ddna.timestamp.ui.settings.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.timestamp.R

class TimestampProviderAdapter : RecyclerView.Adapter<TimestampProviderAdapter.ViewHolder>() {

    /**
     * The adapter's own list: setProviders copies into it, so later changes to the caller's list
     * only show after another setProviders call.
     */
    private val providers = mutableListOf<TimestampProviderModel>()

    /**
     * Null until setOnClickListener is called; taps before then do nothing.
     */
    private var onClickListener: ((TimestampProviderModel) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.textViewProviderName)
        val url: TextView = view.findViewById(R.id.textViewProviderUrl)
    }

    fun setOnClickListener(listener: (TimestampProviderModel) -> Unit) {
        onClickListener = listener
    }

    fun setProviders(providers: List<TimestampProviderModel>) {
        this.providers.clear()
        this.providers.addAll(providers)
        // The whole list may have changed, so every row is rebound.
        notifyDataSetChanged()
    }

    fun getItem(position: Int): TimestampProviderModel = providers[position]

    fun deleteItem(position: Int) {
        providers.removeAt(position)
        // Only this row is animated out; the rows below move up one position.
        notifyItemRemoved(position)
    }

    override fun getItemCount(): Int = providers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_timestamp_provider, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val provider = providers[position]
        holder.name.text = provider.name
        holder.url.text = provider.url
        // The lambda reads onClickListener when tapped, not when bound, so a listener set after
        // binding still gets the tap.
        holder.itemView.setOnClickListener { onClickListener?.invoke(provider) }
    }
}
