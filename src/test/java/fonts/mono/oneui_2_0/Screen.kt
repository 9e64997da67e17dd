/*
 * Base of the Robolectric tests: it makes a FontStore on the test application for its folder
 * paths, starts the activity fully set up and visible, drains the main looper, and offers helpers
 * to place files and read the list's rows. Permissions are granted before the activity is built,
 * so its start-up check sees them.
 */
package fonts.mono.oneui_2_0

import android.Manifest
import android.os.Looper
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout

import fonts.Samsung.oneui_3_0.R

import java.io.File

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// What the tests and the start command share: the app started as on a phone, with the storage permissions held.
open class Screen {
    val app = RuntimeEnvironment.getApplication()
    /**
     * A separate ViewModel, used here only for its folder paths; the activity's own state is read
     * through its model.
     */
    val store = FontStore(app)
    val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun start(granted: Boolean = true): MonoInstallerActivity {
        if (granted) shadowOf(app).grantPermissions(*permissions)
        // The idle afterwards runs the work the activity posted while starting, such as the
        // one-per-file import steps.
        return Robolectric.buildActivity(MonoInstallerActivity::class.java).setup().visible().get().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Creates the folder first; each file holds the text "font", not real font data.
     */
    fun put(dir: String, vararg names: String) = names.forEach { File(dir).apply { mkdirs() }.resolve(it).writeText("font") }

    val MonoInstallerActivity.list: RecyclerView get() = findViewById(R.id.recyclerView)
    val MonoInstallerActivity.tabs: TabLayout get() = findViewById(R.id.tabs)

    // The rows on screen, each as the texts of its views.
    fun MonoInstallerActivity.rows(view: Int = R.id.rowTitle): List<String> {
        // Idling first lets posted updates and layout finish, so the children match the data.
        idle()
        // Only attached children are read, so rows scrolled off screen are missing.
        return list.run { (0 until childCount).map { getChildAt(it).findViewById<TextView>(view).text.toString() } }
    }
}
