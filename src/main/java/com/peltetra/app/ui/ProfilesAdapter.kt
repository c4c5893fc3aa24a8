/*
 * Binds a fixed list of calibration profiles into RecyclerView rows showing the name, a rounded
 * formula, a usage text picked by name prefix and an in-use badge. User actions go back out
 * through three callbacks. The adapter never changes the list itself, so rows only change when the
 * caller notifies it or supplies a new list.
 */
package com.peltetra.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.peltetra.app.R
import com.peltetra.app.data.models.CalibrationProfile
import com.peltetra.app.databinding.ItemCalibrationProfileBinding

class ProfilesAdapter(
    private val profiles: List<CalibrationProfile>,
    private val onSelectDefault: (CalibrationProfile) -> Unit,
    private val onEdit: (CalibrationProfile) -> Unit,
    private val onDelete: (CalibrationProfile) -> Unit
) : RecyclerView.Adapter<ProfilesAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemCalibrationProfileBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemCalibrationProfileBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val profile = profiles[position]
        val binding = holder.binding
        binding.tvProfileName.text = profile.name
        
        // Show equation string with parameters
        // Whole values show without ".0"; decimals stay as stored.
        val a = profile.interceptA.toString().removeSuffix(".0")
        val b = profile.slopeB.toString().removeSuffix(".0")
        binding.tvFormula.text = "Fórmula: $a + ($b × cm)"

        // Descriptions based on default names
        binding.tvUsageDescription.text = when {
            profile.name.startsWith("Pasturas Consociadas") || profile.name.startsWith("Estándar") || profile.name.startsWith("General") -> {
                "Pasturas templadas densas (Festuca, Trébol, Raigrás, Cebadilla). Máxima densidad y producción."
            }
            profile.name.startsWith("Alfalfa") -> {
                "Alfalfas puras y verdeos tiernos de alta humedad y rápido consumo."
            }
            profile.name.startsWith("Gramíneas") -> {
                "Pasturas con mayor fibra, encañadas o diferidas para invierno."
            }
            else -> "Perfil de calibración personalizado."
        }

        // Highlight the profile in use
        if (profile.isDefault) {
            binding.tvActiveBadge.text = "✓ EN USO"
            binding.tvActiveBadge.setTextColor(ContextCompat.getColor(binding.root.context, R.color.primary_neon))
        } else {
            binding.tvActiveBadge.text = "SELECCIONAR"
            binding.tvActiveBadge.setTextColor(ContextCompat.getColor(binding.root.context, R.color.on_surface_light))
        }

        // The in-use profile has no delete button, so onDelete can only be reached from
        // non-default rows. The listener is still set on every bind because holders are reused
        // across positions.
        binding.btnDeleteProfile.visibility = if (profile.isDefault) View.GONE else View.VISIBLE
        binding.btnDeleteProfile.setOnClickListener { onDelete(profile) }

        binding.btnEditProfile.setOnClickListener { onEdit(profile) }

        // A tap on the row or on the badge selects the profile as default, while the edit and
        // delete buttons keep their own listeners.
        binding.root.setOnClickListener { onSelectDefault(profile) }
        binding.tvActiveBadge.setOnClickListener { onSelectDefault(profile) }
    }

    override fun getItemCount(): Int = profiles.size
}
