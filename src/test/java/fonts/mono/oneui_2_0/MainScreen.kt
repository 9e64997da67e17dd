/*
 * Starts the app under Robolectric with native graphics and prints what a user would see: the
 * title, the tabs with the selected one marked, each row's title and text, the no-fonts note, any
 * open dialog and the last toast. Then it saves a PNG of the window.
 */
package fonts.mono.oneui_2_0

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView

import fonts.Samsung.oneui_3_0.R

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// The README's start command: the app started with the .ttf files of -Dfonts in its fonts folder.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreen : Screen() {

    @Test
    fun show() {
        // Only names ending in .ttf are copied, overwriting same names; a property that names no
        // directory makes listFiles null, so nothing is copied.
        File(System.getProperty("fonts", "")).listFiles { _, name -> name.endsWith(".ttf") }
            ?.forEach { it.copyTo(File(store.fontsDirPath, it.name), true) }
        // The files are copied before start, so the activity's import finds them.
        val activity = start()
        println("Title: " + activity.findViewById<TextView>(R.id.appTitle).text)
        (0 until activity.tabs.tabCount).forEach {
            println("Tab: " + activity.tabs.getTabAt(it)?.text + if (activity.tabs.selectedTabPosition == it) " (selected)" else "")
        }
        // zip pairs titles with texts by position and stops at the shorter list.
        activity.rows().zip(activity.rows(R.id.rowText)).forEach { println("Row: ${it.first} | ${it.second}") }
        if (activity.findViewById<TextView>(R.id.noFontsInfo).isShown) println("Info: " + app.getString(R.string.no_fonts))
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("Dialog: " + shadowOf(it).title) }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        val window = activity.window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        // start makes the activity visible, so the decor view has a laid-out size to draw at.
        window.draw(Canvas(picture))
        // Quality 100 has no effect because PNG is lossless.
        File("target/main-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/main-screen.png")
    }
}
