/*
 * Wraps the path of one imported font; being a data class, two instances are equal when their
 * paths are.
 */
package fonts.mono.oneui_2_0.data

data class FontFile(val path: String)
