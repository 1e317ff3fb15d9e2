/*
 * Drives paging from scroll events: onScrolled compares the layout manager's last visible position
 * with the item count and calls onLoadMore with a page number that rises by one per request. The
 * loading flag stays set until the item count grows past the count recorded at the request, so one
 * stretch of scrolling asks only once. reset starts again at page 0.
 */
package app.feed.articles;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page once the last rows come into view; asks again only after the list grew. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int page;
    private int previousTotal;
    private boolean loading;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    public void reset() {
        page = 0;
        previousTotal = 0;
        loading = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        if (loading && total > previousTotal) {
            loading = false;
        }
        // Only downward scrolls count. Example: with 40 items and row 35 last visible, 35 + 5 >=
        // 40 fires page 1. If a load adds nothing, the count never grows and no further page is
        // asked for until reset.
        if (!loading && dy > 0 && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= total) {
            previousTotal = total;
            loading = true;
            onLoadMore(++page);
        }
    }
}
