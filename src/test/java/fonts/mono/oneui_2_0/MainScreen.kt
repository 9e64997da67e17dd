package fonts.mono.oneui_2_0

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView

import com.google.android.material.tabs.TabLayout

import fonts.Samsung.oneui_3_0.R

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

// The README's start command: the app on this machine, Robolectric standing in for the phone. The .ttf files of
// the folder named by -Dfonts go into the fonts folder first; then it prints what the screen shows.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreen : Screen() {

    @Test
    fun show() {
        System.getProperty("fonts")?.let { folder ->
            File(folder).listFiles { _, name -> name.endsWith(".ttf") }?.forEach { it.copyTo(File(store.fontsDirPath, it.name), true) }
        }
        val activity = start()
        println("Title: " + activity.findViewById<TextView>(R.id.appTitle).text)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        (0 until tabs.tabCount).forEach { println("Tab: " + tabs.getTabAt(it)?.text + if (tabs.selectedTabPosition == it) " (selected)" else "") }
        idle()
        activity.list.run {
            (0 until childCount).map { getChildAt(it) }
                .forEach { println("Row: " + it.findViewById<TextView>(R.id.rowTitle).text + " | " + it.findViewById<TextView>(R.id.rowText).text) }
        }
        if (activity.findViewById<TextView>(R.id.noFontsInfo).isShown) println("Info: " + app.getString(R.string.no_fonts))
        ShadowAlertDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("Dialog: " + shadowOf(it).title) }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        val window = activity.window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        File("target/main-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/main-screen.png")
    }
}
