/*
 * Gives every RecyclerView row the same gap on all sides, horizontal at left and right and
 * vertical at top and bottom; toInt truncates, so 12.7 becomes 12.
 */
package fonts.mono.oneui_2_0

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class SpacingDecoration(private val vertical: Float, private val horizontal: Float) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(horizontal.toInt(), vertical.toInt(), horizontal.toInt(), vertical.toInt())
    }
}
