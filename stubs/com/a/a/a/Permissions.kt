// Stand-in for the runtime-permission library that the activity calls under these names (no registry serves it):
// a headless fragment asks, then runs the callback, or shows the rationale or permanently-denied message.
package com.a.a.a

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

// a, c: show the rationale and permanently-denied messages b, d; e, f, g: rationale, permanently-denied and
// denied callbacks.
class c(
    val a: Boolean = true, val b: String = "", val c: Boolean = true, val d: String = "",
    val e: ((d) -> Unit)? = null, val f: ((d) -> Unit)? = null, val g: ((d) -> Unit)? = null
)

object b {
    // Whether all the permissions are held.
    fun a(context: Context, vararg permissions: String) =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
}

// The request: b, d show the messages c, e; f, g, h are the options' callbacks.
class d(fragment: a_2, vararg val permissions: String) {
    var b = true
    var c = ""
    var d = true
    var e = ""
    var f: ((d) -> Unit)? = null
    var g: ((d) -> Unit)? = null
    var h: ((d) -> Unit)? = null
}

class a_2 : Fragment() {
    var b_4: com.a.a.a_2? = null
    var a: d? = null

    fun f() {
        a?.let { requestPermissions(arrayOf(*it.permissions), 11) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Empty arrays: the request was cancelled.
        val request = a?.takeIf { permissions.isNotEmpty() } ?: return
        val denied = permissions.filterIndexed { i, _ -> grantResults[i] != PackageManager.PERMISSION_GRANTED }
        // Android offers no rationale for a permission denied for good.
        val rationale = denied.any { shouldShowRequestPermissionRationale(it) }
        when {
            denied.isEmpty() -> b_4?.callback?.invoke()
            rationale && request.b -> ask(request, request.c, "Try again") { f() }
            !rationale && request.d -> ask(request, request.e, "App settings") {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().packageName, null)))
            }
            else -> ((if (rationale) request.f else request.g) ?: request.h)?.invoke(request)
        }
    }

    private fun ask(request: d, message: String, action: String, onAction: () -> Unit) {
        AlertDialog.Builder(requireContext()).setMessage(message).setCancelable(false)
            .setPositiveButton(action) { _, _ -> onAction() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> request.h?.invoke(request) }
            .show()
    }
}
