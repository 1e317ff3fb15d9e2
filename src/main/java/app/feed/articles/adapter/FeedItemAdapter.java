package app.feed.articles.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.ys.solutions.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * The rows of an article list. A null entry at position 0 is the leading slot (view type -1) and
 * a null entry elsewhere a spacer (-2); both are empty full-width rows.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {
    /** How rows are drawn, chosen by the host activity. */
    public static class Options {
        public DateFormat dateFormat;
    }

    private final ApplicationContext context;
    private List<FeedItem> items;
    private final Module module;
    private final Hashtable<Long, Feed> feeds;
    private final Hashtable<Long, Module> modules;
    private final int itemLayout;
    private final int secondLayout;
    private final int spacing;
    private final boolean isGrid;
    private final boolean isList;
    private final String layoutName;
    private final Options options;
    private final int spanCount;
    private boolean active = true;

    public FeedItemAdapter(ApplicationContext context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feeds,
                           Hashtable<Long, Module> modules, int itemLayout, int secondLayout, int spacing, boolean isGrid,
                           boolean isList, String layoutName, Options options, int spanCount) {
        this.context = context;
        this.items = orSlot(items);
        this.module = module;
        this.feeds = feeds;
        this.modules = modules;
        this.itemLayout = itemLayout;
        this.secondLayout = secondLayout;
        this.spacing = spacing;
        this.isGrid = isGrid;
        this.isList = isList;
        this.layoutName = layoutName;
        this.options = options;
        this.spanCount = spanCount;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView feedName;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            feedName = view.findViewById(R.id.feed_name);
        }
    }

    /** A load that found nothing (null, e.g. a preview link that is no feed) still holds the leading slot. */
    private static List<FeedItem> orSlot(List<FeedItem> items) {
        return items != null ? items : new ArrayList<>(java.util.Collections.singletonList((FeedItem) null));
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) == null) {
            return position == 0 ? -1 : -2;
        }
        return 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType < 0) {
            return new ViewHolder(inflater.inflate(R.layout.feeditem_spacer, parent, false));
        }
        return new ViewHolder(inflater.inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.getTitle());
        if (holder.date != null) {
            holder.date.setText(item.getPubDate() == null || options == null ? "" : options.dateFormat.format(new Date(item.getPubDate())));
        }
        if (holder.feedName != null) {
            Feed feed = item.getFeed() != null && feeds != null ? feeds.get(item.getFeed().getFeedId()) : null;
            holder.feedName.setText(feed != null ? feed.getTitle() : "");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Null for the leading slot and the spacers. */
    public FeedItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void appendItems(List<FeedItem> more) {
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void replaceItems(List<FeedItem> newItems) {
        items = orSlot(newItems);
        notifyDataSetChanged();
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void refreshItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
