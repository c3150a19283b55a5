package com.example.networkscanner

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The list is held by reference, so binding and getItemCount follow its current contents. Callers
 * must notify the adapter after changing it.
 */
class DeviceAdapter(
    private val devices: List<DeviceItem>,
    private val onLockClick: (DeviceItem) -> Unit
) : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvHostname: TextView = view.findViewById(R.id.tvHostname)
        val tvIpAndMac: TextView = view.findViewById(R.id.tvIpAndMac)
        val tvManuf: TextView = view.findViewById(R.id.tvManuf)
        val imgLock: ImageButton = view.findViewById(R.id.imgLock)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        holder.tvHostname.text = device.hostname
        holder.tvIpAndMac.text = "${device.ip} \u2022 ${device.mac}"

        // Both branches set visibility because holders are recycled. Without the GONE branch, a
        // row with no manufacturer could keep a previous row's VISIBLE state.
        if (device.manuf.isNotEmpty()) {
            holder.tvManuf.visibility = View.VISIBLE
            holder.tvManuf.text = device.manuf
        } else {
            holder.tvManuf.visibility = View.GONE
        }

        // Configuration du verrou selon le statut de la liste blanche
        if (device.isWhitelisted) {
            // On met l'icône native de cadenas fermé (ic_lock_lock) et on colore en vert
            holder.imgLock.setImageResource(android.R.drawable.ic_lock_lock)
            // Icon and color filter are set in both branches so a recycled row never keeps the
            // other lock state.
            holder.imgLock.setColorFilter(Color.parseColor("#4CAF50"))
        } else {
            // On met l'icône de cadenas ouvert (ic_lock_idle_lock) et on colore en rouge
            holder.imgLock.setImageResource(android.R.drawable.ic_lock_idle_lock)
            holder.imgLock.setColorFilter(Color.parseColor("#F44336"))
        }

        // On applique le clic directement sur le composant d'image
        holder.imgLock.setOnClickListener {
            // Petite animation visuelle avant d'appeler le callback
            it.animate().scaleX(0.8f).scaleY(0.8f).setDuration(100).withEndAction {
                // onLockClick fires only after the shrink and half-flip, about 100 + 150 = 250 ms
                // after the tap, while the settle-back animation is still running. It receives the
                // device captured at bind time.
                it.animate().scaleX(1.1f).scaleY(1.1f).rotationY(180f).setDuration(150).withEndAction {
                    it.animate().scaleX(1.0f).scaleY(1.0f).rotationY(0f).setDuration(100).start()
                    onLockClick(device)
                }.start()
            }.start()
        }
    }

    override fun getItemCount() = devices.size
}
