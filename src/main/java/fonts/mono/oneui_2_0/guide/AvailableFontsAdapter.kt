/*
 * Lists the font packages on the device by short name, filtered by the search query. Each row
 * shows the sample text and opens display settings on a tap. The package list is read once, when
 * the adapter is built.
 */
package fonts.mono.oneui_2_0.guide

import fonts.mono.oneui_2_0.MonoInstallerActivity
import fonts.mono.oneui_2_0.openFontSettings

class AvailableFontsAdapter(activity: MonoInstallerActivity) : RowAdapter(activity) {

    // The font packages on the device, by the name after their common prefix.
    private val packages = activity.packageManager.getInstalledPackages(0).map { it.packageName }
        .filter { it.startsWith("com.monotype.android.font.") }.map { it.removePrefix("com.monotype.android.font.") }

    /**
     * A getter, so each count and bind filters again with the current query, and positions index
     * that filtered list.
     */
    private val fonts get() = packages.filter { matchesSearch(it) }

    init {
        activity.model.run { follow(searchQuery, sampleText) }
    }

    override fun getItemCount() = fonts.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.title.text = fonts[position]
        holder.text.text = activity.model.sampleText.value
        holder.itemView.setOnClickListener { openFontSettings(activity) }
    }
}
