/*
 * Shows two fixed rows: the fonts folder path and the number of installed fonts, the latter
 * leading to the installed tab.
 */
package fonts.mono.oneui_2_0.guide

import fonts.Samsung.oneui_3_0.R
import fonts.mono.oneui_2_0.MonoInstallerActivity

class InfoListAdapter(activity: MonoInstallerActivity) : RowAdapter(activity) {

    var progressAnimationFinished = false

    override fun getItemCount() = 2

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Position 1 is the count row; position 0 is the folder row.
        val installed = position == 1
        holder.title.setText(if (installed) R.string.installed_count else R.string.fonts_folder)
        holder.text.text = if (installed) activity.model.installedFonts.value.orEmpty().size.toString() else activity.model.fontsDirPath
        // Setting selectedTab switches the tab, as the tests show; a tap on the folder row does
        // nothing.
        holder.itemView.setOnClickListener { if (installed) activity.model.selectedTab.value = 2 }
        // Rows bound while the animation has not run fade in, once.
        if (!progressAnimationFinished) {
            holder.itemView.alpha = 0f
            holder.itemView.animate().alpha(1f)
            // The flag flips once the last row binds, so later rebinds show rows without fading.
            if (position == itemCount - 1) progressAnimationFinished = true
        }
    }
}
