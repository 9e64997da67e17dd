/*
 * Wraps three calls to the system: a package check by name, a handoff of a font file to the
 * package installer, and a jump to display settings. The installer intent carries a content URI
 * from the app's FileProvider with read permission and asks for a result, so the activity learns
 * the outcome in onActivityResult.
 */
package fonts.mono.oneui_2_0

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File

/**
 * Flag 0 asks for no extra package info; only NameNotFoundException, thrown for an absent package,
 * gives false, and any other exception propagates.
 */
fun isPackageInstalled(name: String, packageManager: PackageManager) = try {
    packageManager.getPackageInfo(name, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

// Hands the font file to the system's package installer; a pending font's result comes back on request 21.
fun installFontPackage(activity: MonoInstallerActivity, path: String, pending: Boolean) {
    // The authority is the package name plus .fileprovider; a file outside the provider's
    // configured roots makes getUriForFile throw IllegalArgumentException.
    val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", File(path))
    val intent = Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .putExtra(Intent.EXTRA_RETURN_RESULT, true)
    activity.startActivityForResult(intent, if (pending) 21 else activity.fontInstallRequestCode)
}

fun openFontSettings(context: Context) = context.startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS))
