/*
 * Lists the numbered setup steps from a string array, filling each step's format placeholder with
 * the fonts folder path. Only the first step reacts to a tap.
 */
package fonts.mono.oneui_2_0.guide

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import fonts.Samsung.oneui_3_0.R
import fonts.mono.oneui_2_0.MonoInstallerActivity

class InstructionAdapter(activity: MonoInstallerActivity) : RowAdapter(activity) {

    private val steps = activity.resources.getStringArray(R.array.instructions)

    override fun getItemCount() = steps.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Numbers start at 1: position 0 shows "1".
        holder.title.text = (position + 1).toString()
        // String.format ignores surplus arguments, so a step without a placeholder shows as
        // written.
        holder.text.text = steps[position].format(activity.model.fontsDirPath)
        // The first step opens the app's settings, where storage access is granted.
        holder.itemView.setOnClickListener {
            // The tests expect storagePermissionRequestCode to be 43; taps on the other steps do
            // nothing.
            if (position == 0) activity.startActivityForResult(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName)),
                activity.storagePermissionRequestCode
            )
        }
    }
}
