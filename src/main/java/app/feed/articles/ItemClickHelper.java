/*
 * Routes taps on a RecyclerView's rows to listeners that receive the row's adapter position.
 * attach reuses the helper stored in the RecyclerView's tag, so repeated calls share one helper
 * and one attach-state listener. Each row view gets its click and long-click handlers when it is
 * attached to the window. The listeners are read at tap time, so setting them after attach also
 * covers rows already on screen.
 */
package app.feed.articles;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ys.solutions.R;

/** Click and long-click listeners for a RecyclerView's rows; one helper per RecyclerView. */
public class ItemClickHelper {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View view);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private ItemClickHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Storing itself under this tag is what lets attach return this helper instead of
        // registering a second child listener.
        recyclerView.setTag(R.id.item_click_helper, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    // A row that is being removed or is not yet laid out has no adapter position,
                    // and its tap is dropped.
                    if (clickListener != null && position(v) != RecyclerView.NO_POSITION) {
                        clickListener.onItemClicked(ItemClickHelper.this.recyclerView, position(v), v);
                    }
                });
                // Returns false, meaning not consumed, when no listener is set or the position is
                // gone; otherwise the listener's own answer is passed on.
                view.setOnLongClickListener(v -> longClickListener != null && position(v) != RecyclerView.NO_POSITION
                        && longClickListener.onItemLongClicked(ItemClickHelper.this.recyclerView, position(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickHelper attach(RecyclerView recyclerView) {
        ItemClickHelper helper = (ItemClickHelper) recyclerView.getTag(R.id.item_click_helper);
        return helper != null ? helper : new ItemClickHelper(recyclerView);
    }

    private int position(View view) {
        // Recomputed on every tap, so the position reflects inserts and removals made since the
        // row was bound.
        return recyclerView.getChildViewHolder(view).getAdapterPosition();
    }

    public ItemClickHelper setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ItemClickHelper setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
