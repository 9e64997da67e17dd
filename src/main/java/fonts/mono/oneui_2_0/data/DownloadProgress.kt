/*
 * One step of a batch: current runs from 1 up to total.
 */
package fonts.mono.oneui_2_0.data

data class DownloadProgress(val current: Int, val total: Int)
