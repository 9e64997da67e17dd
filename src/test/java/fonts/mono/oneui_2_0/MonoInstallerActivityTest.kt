/*
 * Drives the installer activity under Robolectric along its user paths: start, permission grant
 * and refusal, import of .ttf files, tab switching, search, sample text, installs, and the
 * settings and page menu items. Each test places files with put, starts the activity with start
 * and reads the screen through rows, which idles the main looper first. Results from other
 * activities are faked by taking the next intent started for a result from the shadow and feeding
 * a result code back with receiveResult.
 */
package fonts.mono.oneui_2_0

import android.app.Activity.*
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.*
import android.graphics.Typeface
import android.provider.Settings
import android.view.*
import android.widget.*

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

import com.google.android.material.appbar.AppBarLayout

import fonts.Samsung.oneui_3_0.R
import fonts.mono.oneui_2_0.guide.*

import java.io.File

import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowActivity.IntentForResult

@RunWith(RobolectricTestRunner::class)
class MonoInstallerActivityTest : Screen() {

    /**
     * The toolbar's menu, so items can be triggered without a real tap.
     */
    private val MonoInstallerActivity.menu get() = findViewById<Toolbar>(R.id.collapsingToolbar).menu
    private fun MonoInstallerActivity.pick(item: Int) = menu.performIdentifierAction(item, 0)
    /**
     * rows() runs first to idle and lay out the list so the child exists; the index counts
     * children on screen, not adapter positions.
     */
    private fun MonoInstallerActivity.tapRow(row: Int) = rows().let { list.getChildAt(row).performClick() }
    /**
     * Takes the oldest intent started for a result off the queue, so each call moves on to the
     * next one.
     */
    private fun MonoInstallerActivity.started() = shadowOf(this).nextStartedActivityForResult
    /**
     * Delivers the code, with no data intent, to onActivityResult under the request's code.
     */
    private fun MonoInstallerActivity.result(request: IntentForResult, code: Int) =
        shadowOf(this).receiveResult(request.intent, code, null)
    private fun assertToast(text: Int) = assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast())

    /**
     * Installs are allowed by default; the storage test turns this off to reach the
     * unknown-sources screen.
     */
    @Before
    fun allowInstalls() = shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

    @Test
    fun startShowsTheTitleTabsAndList() = start().run {
        val title = findViewById<TextView>(R.id.appTitle)
        assertEquals(app.getString(R.string.app_name), title.text)
        assertEquals(4, tabs.tabCount)
        assertTrue(list.adapter is AvailableFontsAdapter)
        // Collapses the bar without animation; after idling, the title must still be fully opaque.
        findViewById<AppBarLayout>(R.id.collapsingToolbarAppBarLayout).setExpanded(false, false)
        idle()
        assertEquals(1f, title.alpha)
    }

    @Test
    fun grantedPermissionsLoadTheFonts() {
        // The font sits in the output folder before start, so only loading, not importing, can
        // produce the row.
        put(store.outputDirPath, "Alpha.ttf")
        start(granted = false).run {
            // With granted false, the activity asks on start, and the request must name exactly
            // both storage permissions.
            val request = shadowOf(this).lastRequestedPermission
            assertArrayEquals(permissions, request.requestedPermissions)
            // The result is delivered directly instead of through the system dialog; on a grant
            // the activity creates the fonts folder and loads the output folder.
            onRequestPermissionsResult(request.requestCode, permissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
            assertTrue(File(store.fontsDirPath).isDirectory)
            assertEquals(listOf("Alpha"), rows())
        }
    }

    @Test
    fun refusedPermissionsShowTheMessageAndLoadNothing() {
        // Each call starts a new activity; the rationale flag set before the result decides which
        // dialog message shows.
        fun refuse(rationale: Boolean): CharSequence = start(granted = false).run {
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permissions[0], rationale)
            val request = shadowOf(this).lastRequestedPermission
            // One denial counts as a refusal even though the other permission is granted; nothing
            // is loaded, so installedFonts stays null.
            onRequestPermissionsResult(request.requestCode, permissions, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
            assertNull(model.installedFonts.value)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message
        }
        assertTrue(refuse(true).startsWith("These permissions are required"))
        assertTrue(refuse(false).startsWith("Some permissions are permanently denied"))
        // A refusal leaves the fonts folder uncreated.
        assertFalse(File(store.fontsDirPath).exists())
    }

    @Test
    fun everyTtfIsImportedIntoTheInstalledList() {
        // notes.txt checks that only .ttf files are moved.
        put(store.fontsDirPath, "A.ttf", "B.ttf", "C.ttf", "notes.txt")
        start().run {
            assertEquals(listOf("A.ttf", "B.ttf", "C.ttf"), File(store.outputDirPath).list()!!.sorted())
            // Imported files are removed from the fonts folder, leaving only the non-font.
            assertArrayEquals(arrayOf("notes.txt"), File(store.fontsDirPath).list())
            assertEquals(listOf("A", "B", "C"), rows().sorted())
            // No dialog is left showing after the import, and the installed fonts list is on
            // screen.
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            assertTrue(list.adapter is InstalledFontsAdapter)
        }
    }

    @Test
    fun anOutputFolderThatCantBeListedShowsTheNoFontsInfo() {
        // A plain file at the output path makes listFiles return null, which loadInstalledFonts
        // passes on as a null list.
        File(store.outputDirPath).run { parentFile!!.mkdirs(); writeText("") }
        assertEquals(View.VISIBLE, start().findViewById<View>(R.id.noFontsInfo).visibility)
    }

    @Test
    fun aTabShowsItsListAndOnlyItsTextBold() = start().run {
        // Checks the adapter, the selected position, and that only the chosen tab's text is bold;
        // the text view is child 1 of each tab view inside the tab strip at child 0.
        fun shows(tab: Int, adapter: Class<*>) {
            assertTrue(adapter.isInstance(list.adapter))
            assertEquals(tab, tabs.selectedTabPosition)
            for (i in 0..3) {
                val text = ((tabs.getChildAt(0) as ViewGroup).getChildAt(i) as ViewGroup).getChildAt(1) as TextView
                assertEquals(if (i == tab) Typeface.BOLD else Typeface.NORMAL, text.typeface.style)
            }
        }
        // A click on the tab view selects it as a user would.
        tabs.getTabAt(1)!!.view.performClick()
        shows(1, InstructionAdapter::class.java)
        // Changing the model value alone must also select tab 3.
        model.selectedTab.value = 3
        shows(3, InfoListAdapter::class.java)
        // The info list's row of the installed fonts leads to tab 2.
        tapRow(1)
        shows(2, InstalledFontsAdapter::class.java)
    }

    @Test
    fun searchFiltersTheFontsAndBackClosesItFirst() {
        put(store.outputDirPath, "Alpha.ttf", "Beta.ttf")
        start().run {
            val search = menu.findItem(R.id.actionSearch).actionView as SearchView
            search.isIconified = false
            // An upper-case query shows that the match ignores case.
            search.setQuery("ALP", false)
            assertEquals(listOf("Alpha"), rows())
            search.setQuery("", false)
            assertEquals(listOf("Alpha", "Beta"), rows())
            // The first back press closes the open search instead of leaving; the second finishes
            // the activity.
            onBackPressed()
            assertTrue(search.isIconified && !isFinishing)
            onBackPressed()
            assertTrue(isFinishing)
        }
    }

    @Test
    fun sampleTextIsSavedWhenLongEnough() {
        put(store.outputDirPath, "Alpha.ttf")
        start().run {
            // Opens the dialog through the menu item, types the text, presses OK and idles so that
            // posted work runs, then returns the dialog for checks.
            fun save(text: String) = pick(R.id.change_sample).let { ShadowAlertDialog.getLatestAlertDialog() }.apply {
                findViewById<EditText>(R.id.editText).setText(text)
                getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                idle()
            }
            // Trimmed, "abc" is too short: the dialog stays open, a toast shows, and the default
            // preview text is kept.
            val rejected = save("  abc ")
            assertTrue(rejected.isShowing)
            assertToast(R.string.text_too_short)
            assertEquals(app.getString(R.string.preview_text), model.sampleText.value)
            rejected.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            // Cancelling the rejected dialog and then saving a valid text must leave neither
            // dialog open; the row shows the trimmed value.
            assertFalse(save(" Hello world ").isShowing || rejected.isShowing)
            assertEquals(listOf("Hello world"), rows(R.id.rowText))
        }
        // A new activity reads the saved text, so it persists beyond the first activity.
        assertEquals("Hello world", start().model.sampleText.value)
    }

    @Test
    fun aTapInstallsTheFontThroughThePackageInstaller() {
        put(store.outputDirPath, "Alpha.ttf")
        start().run {
            tapRow(0)
            val install = started()
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.action)
            // The direct install uses request 34, and the URI maps the output folder to the
            // provider's fonts path.
            assertEquals("34 content://fonts.Samsung.oneui_3_0.fileprovider/fonts/Alpha.ttf", "${install.requestCode} ${install.intent.data}")
            // A file added before the result shows that a successful install reloads the list.
            put(store.outputDirPath, "Beta.ttf")
            result(install, RESULT_OK)
            assertToast(R.string.install_successful)
            assertEquals(listOf("Alpha", "Beta"), rows())
            // Samsung Sans is removed first, and the font installed once it is gone.
            val sans = "com.monotype.android.font.samsungsans"
            // Registering the package makes isPackageInstalled true, so the tap takes the
            // uninstall path.
            shadowOf(packageManager).installPackage(PackageInfo().apply { packageName = sans })
            // Row 1 is Beta, the font added above.
            tapRow(1)
            val uninstall = started()
            assertEquals("23 package:$sans", "${uninstall.requestCode} ${uninstall.intent.data}")
            // The package is removed before the result arrives, as the uninstaller would do.
            shadowOf(packageManager).deletePackage(sans)
            result(uninstall, RESULT_OK)
            // The stored pending font is now installed with request 21.
            val pending = started()
            assertEquals("21 Beta.ttf", "${pending.requestCode} ${pending.intent.data?.lastPathSegment}")
            result(pending, RESULT_CANCELED)
            // A cancelled pending install clears pendingFont.
            assertNull(pendingFont)
        }
    }

    @Test
    fun fontStyleItemOpensTheFontSettings() = start().run {
        pick(R.id.openFontStylePage)
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(this).nextStartedActivity.action)
    }

    @Test
    fun developerItemOpensThePage() = start().run {
        pick(R.id.openGithubPage)
        val page = shadowOf(this).nextStartedActivity
        // Action and data are compared as one string, so a failure shows both.
        assertEquals("${Intent.ACTION_VIEW} https://social.example/developer", "${page.action} ${page.data}")
    }

    @Test
    fun storageAccessResultReloadsTheFonts() {
        // With installs forbidden, start opens the unknown-sources screen first.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        start().run {
            // The unknown-sources screen opens again while installs stay forbidden.
            result(started(), RESULT_CANCELED)
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().intent.action)
            // A select() from code goes through TabSelectListener, which shows the instructions
            // list.
            tabs.getTabAt(1)!!.select()
            // Row 0 is the first step, which opens the app's settings.
            tapRow(0)
            val storage = started()
            assertEquals(43, storage.requestCode)
            // A font placed now can only appear if a result triggers a reload.
            put(store.outputDirPath, "Alpha.ttf")
            // A cancelled result keeps the empty list loaded at start; the OK result below reloads
            // it with the new font.
            result(storage, RESULT_CANCELED)
            assertEquals(0, model.installedFonts.value!!.size)
            result(storage, RESULT_OK)
            assertToast(R.string.storage_permission_granted)
            assertEquals(1, model.installedFonts.value!!.size)
        }
    }
}
