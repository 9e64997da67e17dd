/*
 * Holds the state the installer screen observes, in a ViewModel that outlives configuration
 * changes. importFonts moves fonts from a shared folder into app storage, posting each move to the
 * main looper and then updating the progress, list and index values; loadInstalledFonts rebuilds
 * the list from the app folder instead. The other LiveData values carry the search query, sample
 * text and selected tab between the activity and the adapters.
 */
package fonts.mono.oneui_2_0

import android.app.Application
import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import fonts.Samsung.oneui_3_0.R
import fonts.mono.oneui_2_0.data.DownloadProgress
import fonts.mono.oneui_2_0.data.FontFile

import java.io.File

class FontStore(application: Application) : AndroidViewModel(application) {

    // The user drops .ttf files into the fonts folder; the imported fonts are kept in the output folder.
    val fontsDirPath: String = File(Environment.getExternalStorageDirectory(), "MonoFonts").path
    /**
     * Lies inside filesDir; the tests expect its files to map to a provider path such as
     * fonts/Alpha.ttf.
     */
    val outputDirPath: String = File(application.filesDir, "fonts").path

    val installedFonts = MutableLiveData<List<FontFile>>()
    val progressStatus = MutableLiveData<Int>()
    val progress = MutableLiveData<DownloadProgress>()
    val importedIndex = MutableLiveData<Int>()
    val searchQuery = MutableLiveData<String>()
    val sampleText = MutableLiveData<String>()
    val selectedTab = MutableLiveData<Int>()
    var importedCount = 0

    // Null where the output folder can't be listed.
    fun loadInstalledFonts(context: Context) {
        // Sorted by File's natural path order, so A.ttf, B.ttf and C.ttf come out in that order.
        installedFonts.value = File(outputDirPath).listFiles()?.sorted()?.map { FontFile(it.path) }
    }

    // Moves one font per main-looper message, so that every observer sees every step in order.
    fun importFonts(files: List<File>) {
        val handler = Handler(Looper.getMainLooper())
        files.forEachIndexed { i, file ->
            handler.post {
                // Overwrite is true, so a same-named font already imported is replaced; if copyTo
                // throws, the delete below is never reached.
                val font = file.copyTo(File(outputDirPath, file.name), true)
                file.delete()
                progressStatus.value = R.string.importing
                // Steps count from 1: for three files the values are 1/3, 2/3, then 3/3.
                progress.value = DownloadProgress(i + 1, files.size)
                // Appends to the current list, so fonts imported here follow the sorted ones from
                // loadInstalledFonts, in import order.
                installedFonts.value = installedFonts.value.orEmpty() + FontFile(font.path)
                importedIndex.value = i
            }
        }
    }
}
