/*
 * Lists the imported fonts by file name without extension, each drawn in its own typeface with the
 * sample text, and redraws when the list, search or sample text changes. A tap installs the font
 * through installFontPackage, or first uninstalls the package named in sans and keeps the font as
 * pendingFont for the activity to finish.
 */
package fonts.mono.oneui_2_0.guide

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri

import fonts.mono.oneui_2_0.MonoInstallerActivity
import fonts.mono.oneui_2_0.installFontPackage
import fonts.mono.oneui_2_0.isPackageInstalled

import java.io.File

class InstalledFontsAdapter(activity: MonoInstallerActivity) : RowAdapter(activity) {

    /**
     * Rebuilt on every access, so positions follow the current filter; the match ignores case, so
     * "ALP" keeps Alpha.ttf.
     */
    private val fonts
        get() = activity.model.installedFonts.value.orEmpty().filter { matchesSearch(File(it.path).nameWithoutExtension) }

    init {
        activity.model.run { follow(installedFonts, searchQuery, sampleText) }
    }

    override fun getItemCount() = fonts.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val font = fonts[position]
        holder.title.text = File(font.path).nameWithoutExtension
        holder.text.text = activity.model.sampleText.value
        // Loads the typeface from disk on each bind rather than keeping it.
        holder.text.typeface = Typeface.createFromFile(font.path)
        // Samsung Sans is removed first; the activity installs the pending font when the uninstall returns.
        holder.itemView.setOnClickListener {
            activity.run {
                val sans = "com.monotype.android.font.samsungsans"
                if (isPackageInstalled(sans, packageManager)) {
                    pendingFont = font
                    // Request 23; the tests show the activity then installs pendingFont with
                    // request 21 once the package is gone.
                    startActivityForResult(Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:$sans")), 23)
                } else installFontPackage(this, font.path, false)
            }
        }
    }
}
