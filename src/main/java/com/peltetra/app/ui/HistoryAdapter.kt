/*
 * Shows one row per saved sampling session and sends each row's button taps back to the caller
 * through the constructor callbacks. Each row displays the establishment, the lot with its
 * hectares, the date, and the measurement count with average supply. Grid sessions get a "GRILLA"
 * badge and a selection checkbox. Free sessions get "LIBRE" and have no checkbox. The adapter
 * never changes an item's isSelected itself; it only reports checkbox changes through
 * onCheckChanged.
 */
package com.peltetra.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.peltetra.app.R
import com.peltetra.app.databinding.ItemHistorySessionBinding
import java.util.Locale

/**
 * The list is kept by reference and isSelected is read again on every bind, so the caller must
 * update the item and notify the adapter for a selection to survive rebinding.
 */
class HistoryAdapter(
    private val items: List<SessionHistoryItem>,
    private val onItemClick: (SessionHistoryItem) -> Unit,
    private val onEditClick: (SessionHistoryItem) -> Unit,
    private val onNewSamplingClick: (SessionHistoryItem) -> Unit,
    private val onDeleteClick: (SessionHistoryItem) -> Unit,
    private val onViewHeatmapClick: (SessionHistoryItem) -> Unit,
    private val onCheckChanged: (SessionHistoryItem, Boolean) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemHistorySessionBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemHistorySessionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val binding = holder.binding

        binding.tvEstName.text = item.establishmentName
        // Locale.US always gives a dot decimal, so 12.5 shows as "12.50 ha", while the metrics
        // line below follows the device locale.
        binding.tvLotName.text = "Lote: ${item.lotName} (${String.format(Locale.US, "%.2f", item.hectares)} ha)"
        binding.tvDateTime.text = item.dateTimeStr
        
        binding.tvMetrics.text = String.format(Locale.getDefault(), "Mediciones: %d • Oferta: %.2f kg MS/ha", item.totalMeasurements, item.avgKgMsHa)

        if (item.isGridKmz) {
            binding.tvModeBadge.text = "GRILLA"
            binding.tvModeBadge.setBackgroundResource(R.drawable.bg_pill_glass)
            binding.tvModeBadge.setTextColor(ContextCompat.getColor(binding.root.context, R.color.tertiary_blue))
            binding.cbSelectSession.visibility = View.VISIBLE
            
            // A recycled row still carries the previous item's listener, so setting isChecked
            // first would report the old item's change to onCheckChanged.
            binding.cbSelectSession.setOnCheckedChangeListener(null)
            binding.cbSelectSession.isChecked = item.isSelected
            binding.cbSelectSession.setOnCheckedChangeListener { _, isChecked ->
                onCheckChanged(item, isChecked)
            }
        } else {
            binding.tvModeBadge.text = "LIBRE"
            binding.tvModeBadge.setBackgroundResource(R.drawable.bg_pill_glass)
            binding.tvModeBadge.setTextColor(ContextCompat.getColor(binding.root.context, R.color.primary_neon))
            binding.cbSelectSession.visibility = View.GONE
            // Clearing the listener before unchecking keeps a recycled grid row from reporting a
            // spurious deselect.
            binding.cbSelectSession.setOnCheckedChangeListener(null)
            binding.cbSelectSession.isChecked = false
        }

        // Show heatmap button only if >= 20 measurements
        if (item.totalMeasurements >= 20) {
            binding.btnViewHeatmap.visibility = View.VISIBLE
            binding.btnViewHeatmap.setOnClickListener { onViewHeatmapClick(item) }
        } else {
            binding.btnViewHeatmap.visibility = View.GONE
        }

        binding.btnContinueSession.setOnClickListener { onItemClick(item) }
        binding.btnEditLot.setOnClickListener { onEditClick(item) }
        binding.btnNewSamplingOnLot.setOnClickListener { onNewSamplingClick(item) }
        binding.btnDeleteSession.setOnClickListener { onDeleteClick(item) }
        // Tapping the row anywhere does the same as the continue button.
        binding.root.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = items.size
}
