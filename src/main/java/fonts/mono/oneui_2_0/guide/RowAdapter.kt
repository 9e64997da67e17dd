/*
 * Base of the four list adapters: it inflates the shared row layout, offers follow to redraw on
 * LiveData changes, and offers matchesSearch for the query filter. Subclasses supply the count and
 * the binding, reading state from the activity's model.
 */
package fonts.mono.oneui_2_0.guide

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import fonts.Samsung.oneui_3_0.R
import fonts.mono.oneui_2_0.MonoInstallerActivity

// The four lists share one row: a title and a text below it.
abstract class RowAdapter(protected val activity: MonoInstallerActivity) : RecyclerView.Adapter<RowAdapter.Holder>() {

    /**
     * Finds both text views once per holder, so binds skip the lookup.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.rowTitle)
        val text: TextView = view.findViewById(R.id.rowText)
    }

    /**
     * attachToRoot is false because RecyclerView adds the view itself; the parent still supplies
     * layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.list_row, parent, false))

    // The font lists are drawn again whenever one of these values changes.
    protected fun follow(vararg values: LiveData<*>) =
        values.forEach { it.observe(activity, Observer<Any?> { notifyDataSetChanged() }) }

    /**
     * A null query counts as empty, and every name contains the empty string, so nothing is
     * filtered out; "ALP" matches "Alpha" because case is ignored.
     */
    protected fun matchesSearch(name: String) = name.contains(activity.model.searchQuery.value.orEmpty(), true)
}
