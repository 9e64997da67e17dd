/*
 * Switches the activity's list to the adapter of the chosen tab, bolding that tab's text;
 * unselecting returns the text to normal.
 */
package fonts.mono.oneui_2_0

import android.graphics.Typeface

import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.activity_installer.*

class TabSelectListener(private val activity: MonoInstallerActivity) : TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab ?: return
        // A call from code selects the tab in the strip, which calls back here to do the rest.
        if (!tab.isSelected) return tab.select()
        // Positions 0 to 2 map to fixed adapters; 3, or any higher position, falls through to the
        // info list.
        activity.recyclerView.adapter = when (tab.position) {
            0 -> activity.availableFontsViewAdapter
            1 -> activity.customTTFLoaderAdapter
            2 -> activity.installedFontsViewAdapter
            else -> activity.infoListAdapter
        }
        activity.setTabTextStyle(tab.position, Typeface.BOLD)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        tab?.let { activity.setTabTextStyle(it.position, Typeface.NORMAL) }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {}
}
