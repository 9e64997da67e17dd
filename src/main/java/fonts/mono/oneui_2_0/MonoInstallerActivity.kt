/*
 * Runs the font installer screen. It builds a FontStore view model and runs LoadFontsAction at
 * once when the storage check passes, or hands it on as a callback otherwise. LoadFontsAction
 * imports any .ttf files in the model's fonts directory and fills one RecyclerView whose adapter
 * changes with state. Its nested observers react to the model's LiveData for progress, title and
 * imported index, and drive the progress dialog, the list and tab selection. onActivityResult
 * routes install, unknown-sources and storage results back into loadInstalledFonts. The options
 * menu feeds a search field into searchQuery and saves the sample text to both the model and
 * preferences.
 */
package fonts.mono.oneui_2_0

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import fonts.Samsung.oneui_3_0.R
import fonts.mono.oneui_2_0.data.DownloadProgress
import fonts.mono.oneui_2_0.data.FontFile
import fonts.mono.oneui_2_0.guide.AvailableFontsAdapter
import fonts.mono.oneui_2_0.guide.InfoListAdapter
import fonts.mono.oneui_2_0.guide.InstalledFontsAdapter
import fonts.mono.oneui_2_0.guide.InstructionAdapter

import java.io.File

import kotlinx.android.synthetic.main.activity_installer.*

class MonoInstallerActivity : AppCompatActivity() {

    // Assigned in onCreate before any listener or LoadFontsAction can run, since those all read
    // it.
    lateinit var model: FontStore
    // Set in onPrepareOptionsMenu; until the menu is first prepared it stays null and
    // onBackPressed falls straight through to the default.
    private var searchView: SearchView? = null

    lateinit var availableFontsViewAdapter: AvailableFontsAdapter
    lateinit var installedFontsViewAdapter: InstalledFontsAdapter
    lateinit var infoListAdapter: InfoListAdapter
    lateinit var customTTFLoaderAdapter: InstructionAdapter
    // Only installSampleFontIfMissing reads it, and request code 21 clears it; nothing in this
    // class sets it to a non-null value.
    var pendingFont: FontFile? = null

    // The unknown-sources code is matched in onActivityResult; the two public codes can be used
    // from outside this class and are matched the same way.
    private val unknownSourcesRequestCode = 77
    val fontInstallRequestCode = 34
    val storagePermissionRequestCode = 43

    // Only RESULT_OK shows the toast and reloads installed fonts; a cancel or any other code does
    // nothing.
    private fun handleInstallResult(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            Toast.makeText(this, getString(R.string.install_successful), Toast.LENGTH_SHORT).show()
            model.loadInstalledFonts(this)
        }
    }

    // Does nothing when the app can already install packages; otherwise it opens this app's
    // unknown-sources settings page. Because onActivityResult calls this again for that request
    // code, the page reopens each time the user returns without granting.
    private fun requestInstallPermission() {
        if (!packageManager.canRequestPackageInstalls()) {
            Toast.makeText(this, getString(R.string.grant_permission), Toast.LENGTH_SHORT).show()
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            intent.data = Uri.parse("package:$packageName")
            startActivityForResult(intent, unknownSourcesRequestCode)
        }
    }

    fun setTabTextStyle(tabPosition: Int, style: Int) {
        // Walks TabLayout's view tree: child 0 is the strip holding the tab views, and child 1 of
        // each tab view is taken as its label; any other layout makes these casts throw.
        val vg = tabs.getChildAt(0) as ViewGroup
        val tabViewChild = vg.getChildAt(tabPosition) as LinearLayout
        val tabTextView = tabViewChild.getChildAt(1) as TextView
        // Derived from the typeface, so that NORMAL undoes an earlier BOLD.
        tabTextView.setTypeface(Typeface.create(tabTextView.typeface, style), style)
    }

    fun installSampleFontIfMissing() {
        // Installs the pending font's file only when a fixed package name is not yet installed;
        // with no pending font it does nothing.
        pendingFont?.run {
            if (!isPackageInstalled("com.monotype.android.font.samsungsans", packageManager))
                installFontPackage(this@MonoInstallerActivity, path, true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Literal codes 21 and 23 are handled beside the named ones; 21 clears pendingFont after
        // reporting, so a later 23 result finds nothing to install.
        if (requestCode == unknownSourcesRequestCode) {
            requestInstallPermission()
        } else if (requestCode == 21) {
            handleInstallResult(resultCode)
            pendingFont = null
        } else if (requestCode == 23) {
            installSampleFontIfMissing()
        } else if (requestCode == fontInstallRequestCode) {
            handleInstallResult(resultCode)
        } else if (requestCode == storagePermissionRequestCode && resultCode == Activity.RESULT_OK) {
            Toast.makeText(this, getString(R.string.storage_permission_granted), Toast.LENGTH_SHORT)
                .show()
            model.loadInstalledFonts(this)
        }
    }

    override fun onBackPressed() {
        searchView?.let {
            // While the search view is not iconified, back only iconifies the search view and the
            // activity stays open.
            if (!it.isIconified) {
                it.setIconified(true)
                return
            }
        }
        super.onBackPressed()
    }

    // Startup work run once storage access is available. It is a plain function value, so it can
    // be called directly or passed as the permission callback, and its nested observers reach the
    // activity through its activity property.
    internal class LoadFontsAction(
        val activity: MonoInstallerActivity,
        private val tabListener: TabSelectListener
    ) : () -> Unit {

        override fun invoke() {
            // Any exception in the setup below shows a long toast and finishes the activity.
            try {
                activity.requestInstallPermission()
                // mkdirs returns false when the directory already exists; the result is not
                // checked, so an existing directory is simply used.
                val installDir = File(activity.model.fontsDirPath).apply {
                    mkdirs()
                }
                File(activity.model.outputDirPath).apply {
                    mkdirs()
                }
                // Only names ending in .ttf count, case-sensitively; listFiles returns null when
                // the directory cannot be read, and then the null-safe block below is skipped.
                val downloadedFileArray = installDir.listFiles { _, name -> name.endsWith(".ttf") }
                activity.recyclerView.run {
                    layoutManager = LinearLayoutManager(activity)
                    // Converts 4 dp to pixels for the current density, e.g. 10 px at density 2.5;
                    // the same value goes to both spacing arguments.
                    val spaceInPx = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        4F,
                        activity.resources.displayMetrics
                    )
                    addItemDecoration(
                        SpacingDecoration(spaceInPx, spaceInPx)
                    )
                }
                with(activity) {
                    model.installedFonts.observe(this, InstalledListObserver(this@LoadFontsAction))
                    model.loadInstalledFonts(this)

                    // With no .ttf files the else branch selects tab 2 directly instead of
                    // importing.
                    downloadedFileArray?.run {
                        if (isNotEmpty()) {
                            // Not cancelable, so it closes only through ProgressObserver once the
                            // last file's progress arrives.
                            ProgressDialog(activity, R.style.AlertDialogTheme).apply {
                                setCancelable(false)

                                // All three observers are registered before importFonts starts,
                                // and each holds the file array so it can compare progress with
                                // its size.
                                model.progressStatus.observe(
                                    this@with,
                                    LoadFontsAction.ProgressDialogObserver(
                                        this,
                                        this@LoadFontsAction,
                                        this@run
                                    )
                                )
                                model.progress.observe(
                                    this@with,
                                    LoadFontsAction.ProgressObserver(
                                        this,
                                        this@LoadFontsAction,
                                        this@run
                                    )
                                )
                                model.importedIndex.observe(
                                    this@with,
                                    LoadFontsAction.ItemCountObserver(this@LoadFontsAction, this@run)
                                )

                                model.importFonts(this@run.asList())
                            }.run {
                                // The message view is looked up after show(), when the dialog has
                                // built its content.
                                show()
                                findViewById<TextView>(android.R.id.message)
                                    .setTextColor(
                                        getColor(R.color.mainTitle)
                                    )
                            }
                        } else tabListener.onTabSelected(tabs.getTabAt(2))
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(activity, activity.getString(R.string.err), Toast.LENGTH_LONG).show()
                activity.finish()
            }
        }

        internal class ProgressObserver<T>(
            private val dialog: ProgressDialog,
            private val action: LoadFontsAction,
            private val files: Array<File>
        ) : Observer<T> {
            override fun onChanged(downloadProgress: T) {
                // The cast fails for any other type; current and total fill the downloading
                // string, e.g. 2 and 5 for the second of five files.
                downloadProgress as DownloadProgress
                dialog.setMessage(
                    action.activity.getString(
                        R.string.downloading,
                        downloadProgress.current,
                        downloadProgress.total
                    )
                )
                // The last file's progress closes the dialog.
                if (downloadProgress.current == files.size) dialog.dismiss()
            }
        }

        /**
         * Uses each emitted value as a string resource id for the dialog title, so the model must
         * emit resource ids here.
         */
        private class ProgressDialogObserver<T>(
            private val dialog: ProgressDialog,
            private val action: LoadFontsAction,
            private val files: Array<File>
        ) : Observer<T> {
            override fun onChanged(t: T) {
                action.run {
                    dialog.setTitle(activity.getString(t as Int))
                }
            }
        }

        /**
         * Grows the installed list by one row per accepted importedIndex value, attaching the
         * installed adapter on the first one and hiding the empty-list message.
         */
        private class ItemCountObserver<T>(
            private val action: LoadFontsAction,
            private val files: Array<File>
        ) : Observer<T> {
            override fun onChanged(t: T) {
                (t as Int)
                action.run {
                    // Runs only while importedCount is 0 or equals the emitted value, and each run
                    // adds one. With 3 files, importedCount goes 1, 2, 3, then resets to 0 and tab
                    // 2 is selected. Any other value stops all importedIndex observers of this
                    // activity.
                    if (activity.model.importedCount == 0 || t == activity.model.importedCount) {
                        activity.model.importedCount = activity.model.importedCount + 1
                        activity.recyclerView.run {
                            // The first accepted value attaches the installed adapter; later ones
                            // only announce an inserted row at the new count.
                            if (adapter == null)
                                adapter = activity.installedFontsViewAdapter
                            else adapter?.notifyItemInserted(activity.model.importedCount)
                            if (activity.findViewById<TextView>(R.id.noFontsInfo).visibility == View.VISIBLE) {
                                activity.findViewById<TextView>(R.id.noFontsInfo).visibility = View.GONE
                            }
                        }
                        if (activity.model.importedCount == files.size) {
                            activity.model.importedCount = 0
                            tabListener.onTabSelected(activity.tabs.getTabAt(2))
                        }
                    } else activity.model.importedIndex.removeObservers(activity)
                }
            }
        }
    }

    // Checks and stores the sample text; it is also called directly from the Save button's own
    // click listener in onPrepareOptionsMenu.
    internal class SampleTextSaveListener(
        private val activity: MonoInstallerActivity,
        private val text: EditText
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, id: Int) {
            text.text.run {
                // The trimmed text must be longer than 4 characters: " abcd " trims to 4 and gives
                // the too-short toast with the dialog still open, while "hello" is saved. The key
                // is the one onCreate reads back.
                trim().takeIf { it.length > 4 }?.run {
                    activity.model.sampleText.value = this.toString()
                    activity.getPreferences(Context.MODE_PRIVATE).edit().putString("sampleText", this.toString()).apply()
                    dialogInterface.dismiss()
                } ?: Toast.makeText(activity, activity.getString(R.string.text_too_short), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // A non-null list resets the info adapter's animation flag, and an empty one switches the list
    // to available fonts and stops watching installedFonts. A null value shows the empty message
    // only when the current adapter reports zero items; with no adapter, itemCount is null and
    // nothing shows.
    internal class InstalledListObserver<T>(private val action: LoadFontsAction) : Observer<T> {
        override fun onChanged(t: T) {
            (t as List<*>?)?.run {
                action.activity.infoListAdapter.progressAnimationFinished = false
                if (size <= 0) {
                    action.activity.recyclerView.adapter = action.activity.availableFontsViewAdapter
                    action.activity.model.installedFonts.removeObservers(action.activity)
                }
            } ?: run {
                if (action.activity.recyclerView.adapter?.itemCount == 0) {
                    action.activity.findViewById<TextView>(R.id.noFontsInfo).visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installer)
        setSupportActionBar(collapsingToolbar)

        // AndroidViewModelFactory builds FontStore with the application, and the provider keeps
        // one instance per activity scope, so a recreated activity gets the same store.
        model = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))
            .get(FontStore::class.java)

        // verticalOffset runs from 0 when expanded to minus totalScrollRange when collapsed, so
        // the title fades in as the bar collapses: range 300 and offset -150 give alpha 0.5.
        collapsingToolbarAppBarLayout.addOnOffsetChangedListener { _, verticalOffset ->
            appTitle.alpha = -verticalOffset / collapsingToolbarAppBarLayout.totalScrollRange.toFloat()
        }
        // Restores the saved sample text, falling back to the preview_text string when nothing was
        // saved.
        model.sampleText.value = getPreferences(Context.MODE_PRIVATE).getString("sampleText", getString(R.string.preview_text))

        val tabSelectListener = TabSelectListener(this)
        tabs.addOnTabSelectedListener(tabSelectListener)

        availableFontsViewAdapter = AvailableFontsAdapter(this)
        installedFontsViewAdapter = InstalledFontsAdapter(this)

        infoListAdapter = InfoListAdapter(this)
        customTTFLoaderAdapter = InstructionAdapter(this)

        // Selecting a tab through the model goes to the same listener the tab strip uses.
        model.selectedTab.observe(this, Observer<Int> {
            tabSelectListener.onTabSelected(tabs.getTabAt(it))
        })

        // Load the fonts once storage access is granted; a headless fragment asks for it if needed
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Typed as a function so the same action can run at once or be handed on below.
        val callback: () -> Unit = LoadFontsAction(this, tabSelectListener)
        val options = com.a.a.a.c()
        Log.d("runWithPermissions", "runWithPermissions: start")
        Log.d("runWithPermissions", "runWithPermissions: permissions to check: $permissions")
        Log.d("runWithPermissions", "runWithPermissions: context found")
        // When the check passes, the action runs at once and the rest of onCreate is skipped.
        if (com.a.a.a.b.a(this, *permissions)) {
            Log.d(
                "runWithPermissions",
                "runWithPermissions: already has required permissions. Proceed with the execution."
            )
            callback.invoke()
            return
        }
        Log.d("runWithPermissions", "runWithPermissions: doesn't have required permissions")
        // Looked up by its class's canonical name, so a recreated activity reuses the existing
        // fragment instead of adding a second one.
        var permissionFragment =
            supportFragmentManager.findFragmentByTag(com.a.a.a.a_2::class.java.canonicalName) as com.a.a.a.a_2?
        if (permissionFragment == null) {
            Log.d("runWithPermissions", "runWithPermissions: adding headless fragment for asking permissions")
            permissionFragment = com.a.a.a.a_2()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(permissionFragment, com.a.a.a.a_2::class.java.canonicalName)
            transaction.commit()
            // Makes the add take effect now, before the fragment's fields are set and it is used
            // below.
            supportFragmentManager.executePendingTransactions()
        }
        permissionFragment.b_4 = com.a.a.a_2.a(callback)
        Log.d("QuickPermissionsKotlin", "onCreate: listeners set")
        val request = com.a.a.a.d(permissionFragment, *permissions)
        request.b = options.a
        request.d = options.c
        // Blank texts from options are replaced by fixed English messages; non-blank ones are used
        // as they are.
        request.c = if (options.b.isBlank())
            "These permissions are required to perform this feature. Please allow us to use this feature. "
        else options.b
        request.e = if (options.d.isBlank())
            "Some permissions are permanently denied which are required to perform this operation. Please open app settings to grant these permissions."
        else options.d
        request.f = options.e
        request.g = options.f
        request.h = options.g
        permissionFragment.a = request
        permissionFragment.f()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    // Runs each time the menu is prepared, so every listener here is set again and searchView is
    // replaced by the current action view.
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        val searchItem = menu.findItem(R.id.actionSearch)
        searchItem.actionView.run {
            this as SearchView

            val closeButton = findViewById<ImageView>(R.id.search_close_btn)
            val searchPlate = findViewById<View>(R.id.search_plate)
            val colorStateList = ColorStateList.valueOf(
                getColor(R.color.mainTitle)
            )
            // Integer.MAX_VALUE lifts SearchView's width cap so the field can fill the toolbar.
            maxWidth = Integer.MAX_VALUE
            queryHint = getString(R.string.search_font)

            closeButton.run {
                imageTintList = colorStateList
            }
            searchPlate.run {
                setBackgroundColor(Color.TRANSPARENT)
            }

            // Every change, including clearing, pushes the query into the model; returning false
            // on submit leaves submission to SearchView's default handling.
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(query: String?): Boolean = true.also {
                    model.searchQuery.value = query
                }
                override fun onQueryTextSubmit(query: String?) = false
            })

            // Opening the search collapses the app bar with animation.
            setOnSearchClickListener {
                collapsingToolbarAppBarLayout.setExpanded(false, true)
            }

            this@MonoInstallerActivity.searchView = this
        }

        menu.findItem(R.id.change_sample).run {
            iconTintList = ColorStateList.valueOf(
                getColor(R.color.mainTitle)
            )
            setOnMenuItemClickListener {
                with(this@MonoInstallerActivity) {
                    // Inflated with no parent; the same view supplies the dialog's content and the
                    // EditText read by the Save handler.
                    val view = layoutInflater.inflate(R.layout.alertdialog_edittext, null)
                    AlertDialog.Builder(this, R.style.AlertDialogTheme).create().apply {
                        setTitle(getString(R.string.change_sample))
                        setCancelable(false)
                        val text = view.findViewById<EditText>(R.id.editText)
                        text.setText(model.sampleText.value)
                        setButton(
                            AlertDialog.BUTTON_POSITIVE,
                            getString(R.string.save),
                            SampleTextSaveListener(this@MonoInstallerActivity, text)
                        )
                        // Cancel only dismisses, leaving the model and preferences unchanged.
                        setButton(
                            AlertDialog.BUTTON_NEGATIVE,
                            getString(R.string.cancel),
                            DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() }
                        )
                        setView(view)
                    }.run {
                        show()
                        // Save's own click listener, so that a rejected text keeps the dialog open.
                        getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                            SampleTextSaveListener(this@MonoInstallerActivity, view.findViewById(R.id.editText))
                                .onClick(this, AlertDialog.BUTTON_POSITIVE)
                        }
                    }
                }
                true
            }
        }

        menu.findItem(R.id.openFontStylePage).run {
            iconTintList = ColorStateList.valueOf(
                getColor(R.color.mainTitle)
            )
            setOnMenuItemClickListener {
                openFontSettings(this@MonoInstallerActivity)
                true
            }
        }
        menu.findItem(R.id.openGithubPage).run {
            iconTintList = ColorStateList.valueOf(
                getColor(R.color.mainTitle)
            )
            setOnMenuItemClickListener {
                // Opens a fixed web address with ACTION_VIEW, letting the system pick the app.
                with(Intent()) {
                    action = Intent.ACTION_VIEW
                    data = Uri.parse("https://social.example/developer")
                    startActivity(this)
                }
                true
            }
        }
        // Returning true keeps the menu shown.
        return true
    }
}
