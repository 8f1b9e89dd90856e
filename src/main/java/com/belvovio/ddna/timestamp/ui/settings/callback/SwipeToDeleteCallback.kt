/*
 * Turns horizontal row swipes into a removal callback for an ItemTouchHelper. The drag flags are
 * zero and onMove returns false, so rows cannot be reordered and only swipes act. The view
 * holder's adapter position at swipe time is passed on, and the owner of onSwiped makes the list
 * change.
 */
package com.belvovio.ddna.timestamp.ui.settings.callback

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.belvovio.ddna.timestamp.R

/** Swiping a row either way hands its adapter position to [onSwiped]; a red band shows under the row. */
class SwipeToDeleteCallback(
    context: Context,
    private val onSwiped: (Int) -> Unit
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    /**
     * Built once from the context's color resource and reused on every draw.
     */
    private val background = ColorDrawable(ContextCompat.getColor(context, R.color.timestamp_swipe_delete))

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onSwiped(viewHolder.adapterPosition)
    }

    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        val item = viewHolder.itemView
        // Covers the row's full bounds, not only the part the swipe uncovers.
        background.setBounds(item.left, item.top, item.right, item.bottom)
        background.draw(c)
        // Runs after the background, so the row is drawn over the band at its swipe offset.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
