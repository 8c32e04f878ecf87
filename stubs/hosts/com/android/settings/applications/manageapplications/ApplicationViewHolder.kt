// Stand-in for Settings' apps list row holder.
package com.android.settings.applications.manageapplications

import android.view.View
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView

class ApplicationViewHolder(itemView: View, @JvmField val mSwitch: CompoundButton) : RecyclerView.ViewHolder(itemView)
