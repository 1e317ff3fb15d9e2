/*
 * Binds FeedItem rows for article lists from a list that may hold null placeholders.
 * getItemViewType gives -1 or -2 for placeholders, 0 for an item with at least three description
 * images when a second layout exists, and otherwise the item layout's resource id.
 * onCreateViewHolder maps these back to a layout, and onBindViewHolder fills the title, date, feed
 * name, star, played mark, download status and images. The list is changed in place by appendItems
 * and removeItem or swapped whole by replaceItems, each with the matching notify call so
 * RecyclerView stays in step.
 */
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
import com.facebook.drawee.view.SimpleDraweeView;
import com.ys.solutions.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows of an article list. A null entry at position 0 is the leading slot (view type -1) and
 * a null entry elsewhere a spacer (-2); both are empty full-width rows. An item whose description
 * holds three or more images takes the second layout (view type 0, a full row) when there is one.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {
    /** How rows are drawn, chosen by the host activity. */
    public static class Options {
        public DateFormat dateFormat;
    }

    /**
     * Captures each img tag's src value, single or double quoted, in any letter case; [^>]+ lets
     * other attributes come before src. Example: <img class="a" SRC='x.jpg'> gives x.jpg.
     */
    private static final Pattern IMG = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)", Pattern.CASE_INSENSITIVE);
    private final ApplicationContext context;
    private List<FeedItem> items;
    private final Hashtable<Long, Feed> feeds;
    private final int itemLayout;
    private final int secondLayout;
    private final Options options;
    private boolean active = true;

    public FeedItemAdapter(ApplicationContext context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feeds,
                           Hashtable<Long, Module> modules, int itemLayout, int secondLayout, int spacing, boolean isGrid,
                           boolean isList, String layoutName, Options options, int spanCount) {
        this.context = context;
        // Never null after orSlot, so getItemCount and getItemViewType need no null check.
        this.items = orSlot(items);
        this.feeds = feeds;
        this.itemLayout = itemLayout;
        this.secondLayout = secondLayout;
        this.options = options;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView feedName;
        final View star;
        final View played;
        final TextView downloadStatus;
        final SimpleDraweeView image;
        final SimpleDraweeView[] thumbs;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            feedName = view.findViewById(R.id.feed_name);
            star = view.findViewById(R.id.star);
            played = view.findViewById(R.id.played);
            downloadStatus = view.findViewById(R.id.download_status);
            image = view.findViewById(R.id.image);
            thumbs = new SimpleDraweeView[]{view.findViewById(R.id.thumb1), view.findViewById(R.id.thumb2), view.findViewById(R.id.thumb3)};
        }
    }

    /** A load that found nothing (null, e.g. a preview link that is no feed) still holds the leading slot. */
    private static List<FeedItem> orSlot(List<FeedItem> items) {
        // Wrapped in an ArrayList because appendItems and removeItem change the list in place, and
        // a singleton list is fixed-size.
        return items != null ? items : new ArrayList<>(java.util.Collections.singletonList((FeedItem) null));
    }

    /** The image links of the item's description, in order. */
    private static List<String> images(FeedItem item) {
        List<String> links = new ArrayList<>();
        Matcher m = IMG.matcher(item.getDescription() == null ? "" : item.getDescription());
        while (m.find()) {
            // Only the &amp; entity is decoded, so query strings in escaped image links work.
            links.add(m.group(1).replace("&amp;", "&"));
        }
        return links;
    }

    /**
     * Example: an item whose description has img tags for a, b and c gives 0 when secondLayout is
     * set; with two images it gives itemLayout. A secondLayout of -1 means there is no second
     * layout.
     */
    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return position == 0 ? -1 : -2;
        }
        // The layout is the type, so the shared view pool never hands one list's rows to another.
        return secondLayout != -1 && images(item).size() >= 3 ? 0 : itemLayout;
    }

    /** Type 0 (a full row) is the second layout of every list, so its rows are not pooled. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // A limit of 0 means holders of type 0 are discarded rather than reused.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both negative types share the spacer layout.
        int layout = viewType < 0 ? R.layout.feeditem_spacer : viewType == 0 ? secondLayout : itemLayout;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            // Placeholders have nothing to bind.
            return;
        }
        holder.title.setText(item.getTitle());
        holder.title.setAlpha(item.getIsRead() ? 0.5f : 1f);
        // Without options the date stays empty; getPubDate is taken as milliseconds, as Date
        // expects.
        holder.date.setText(item.getPubDate() == null || options == null ? "" : options.dateFormat.format(new Date(item.getPubDate())));
        // The feed is looked up by the item's feed id; when it is missing, the name is empty and
        // there is no fallback image.
        Feed feed = item.getFeed() != null && feeds != null ? feeds.get(item.getFeed().getFeedId()) : null;
        holder.feedName.setText(feed != null ? feed.getTitle() : "");
        show(holder.star, item.getIsStar());
        // Played as TogglePlayedTask sets it: at the end of a known duration, else past the start.
        Integer at = item.getEnclosureCurrentPosition();
        Integer duration = item.getEnclosureDuration();
        // Example: duration 300 with position 300 is played, position 120 is not; with no duration
        // or duration 0, any position above 0 counts.
        show(holder.played, item.getEnclosureLink() != null && at != null && (duration != null && duration > 0 ? at.equals(duration) : at > 0));
        String[] states = context.getResources().getStringArray(R.array.download_states);
        int state = item.DownloadState;
        // DownloadState indexes the download_states array; any value outside it hides the status.
        // State 2 appends the percentage truncated to an int, so 45.7 shows 45%.
        boolean tracked = state >= 0 && state < states.length;
        holder.downloadStatus.setText(tracked ? states[state] + (state == 2 ? " " + (int) item.PercentDownloaded + "%" : "") : "");
        show(holder.downloadStatus, tracked);
        // Written onto the item at bind time from the application context, so these values are
        // only as fresh as the row's last bind.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(context.playingFeedItemId);
        item.playState = context.playState;
        List<String> images = images(item);
        if (holder.image != null) {
            // The first description image is used, else the feed's image; the view is hidden when
            // there is neither.
            String link = images.isEmpty() ? (feed != null ? feed.getImageLink() : null) : images.get(0);
            holder.image.setImageURI(link);
            show(holder.image, link != null);
        }
        for (int i = 0; i < 3; i++) {
            if (holder.thumbs[i] != null) {
                // Setting null clears slots beyond the item's images, so a recycled row does not
                // keep an earlier item's thumbnails.
                holder.thumbs[i].setImageURI(i < images.size() ? images.get(i) : null);
            }
        }
    }

    private static void show(View view, boolean shown) {
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Null for the leading slot and the spacers. */
    public FeedItem getItem(int position) {
        // Out-of-range positions also give null, as placeholders do.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * The live list, not a copy; changes made through it send no notification.
     */
    public List<FeedItem> getItems() {
        return items;
    }

    public void appendItems(List<FeedItem> more) {
        int start = items.size();
        // more must be non-null; its items go after the current last entry.
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void replaceItems(List<FeedItem> newItems) {
        // A null list becomes the single leading slot again.
        items = orSlot(newItems);
        notifyDataSetChanged();
    }

    public void removeItem(FeedItem item) {
        // indexOf uses equals, and only the first match is removed.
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
