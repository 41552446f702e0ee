/*
 * Binds each playlist entry to a RecyclerView row: the title, a description hidden when empty,
 * bold and activated for the current index, a play icon from the playlist's state and a cache icon
 * from AudioCacheService when one is set. A tap passes the row's adapter position to the
 * ItemClickListener. A long press first lets the ContextMenuListener add its items, then adds
 * items for the row's download and playback state, each with the row index as item id and a group
 * id that names the action. setPlaylist and setCacheService rebind every row.
 */
package net.mivorio.dev715649.app1006548;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist: title and description, the current track with its play state,
 * and the cache state. A tap plays a row; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    /** Context menu groups of the audio screens that depend on the row's play and cache state. */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    /**
     * Each action has a group of its own, so a menu handler tells the action by group id and the
     * row by item id.
     */
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_CURRENT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    public interface ItemClickListener {
        void onItemClicked(int index);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the list then shows zero rows.
     */
    private Playlist playlist;
    /** Gives the rows' cache state; null when the cache service is not bound. */
    private AudioCacheService cacheService;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheService(AudioCacheService cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    /**
     * Gets the AudioItem of a row, or null when there is no such row.
     */
    public Object getItem(int index) {
        // Returned as Object; callers here cast it to AudioItem.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the layout id given to the constructor, which must contain the four views
        // RowHolder looks up.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description is GONE, so it takes no space in the row.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Only the row at the playlist's current index is bold and activated.
        holder.itemView.setActivated(current);

        AudioService.PlaybackState state = getPlaybackState(position);
        // Preparing shows the same play icon as Playing; any other state, or null for a row that
        // is not current, hides the icon.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.showIcon(holder.playState, android.R.drawable.ic_media_play);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.showIcon(holder.playState, android.R.drawable.ic_media_pause);
        } else {
            holder.showIcon(holder.playState, 0);
        }

        CacheItem cacheItem = getCacheItem(item);
        // The downloaded flag wins: an item flagged downloaded shows the done icon even if its
        // status is still QUEUED.
        if (cacheItem.downloaded) {
            holder.showIcon(holder.cacheState, android.R.drawable.stat_sys_download_done);
        } else if (isDownloading(cacheItem)) {
            holder.showIcon(holder.cacheState, android.R.drawable.stat_sys_download);
        } else {
            holder.showIcon(holder.cacheState, 0);
        }
    }

    /**
     * Gets the play state of a row: the playlist's state for the current track, else null.
     */
    private AudioService.PlaybackState getPlaybackState(int position) {
        // Only the current row has a state; every other row gets null, which both callers handle
        // like a stopped track.
        return playlist != null && playlist.isCurrentIndex(position) ? playlist.state : null;
    }

    private CacheItem getCacheItem(AudioItem item) {
        // Without a bound service, with a null URI, or with a URI the cache does not hold, the row
        // gets CacheItem.empty().
        if (cacheService != null && item.uri != null && cacheService.containsItem(item.uri)) {
            return cacheService.getCacheItem(item.uri);
        }
        return CacheItem.empty();
    }

    private static boolean isDownloading(CacheItem cacheItem) {
        // QUEUED counts as downloading, so a queued track shows the download icon and offers a
        // cancel.
        return cacheItem.status == CacheItem.Status.QUEUED
                || cacheItem.status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Adds the row's download, cache and playback items; the item id is the row index.
     */
    private void addStateItems(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }
        // Cache items appear only while the service is set; at most one of the three cases
        // applies, checked in this order.
        if (cacheService != null) {
            CacheItem cacheItem = getCacheItem(item);
            if (isDownloading(cacheItem)) {
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE,
                        R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.downloaded) {
                menu.add(MENU_GROUP_DELETE_FROM_CACHE, position, Menu.NONE,
                        R.string.audio_context_menu_delete_from_cache);
            } else if (item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE,
                        R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_DOWNLOAD, position, Menu.NONE,
                        R.string.audio_context_menu_download);
            }
        }
        AudioService.PlaybackState state = getPlaybackState(position);
        // Playing or preparing offers Pause; paused offers Play in the separate PLAY_CURRENT
        // group, apart from starting a row anew; both cases then get Stop and Restart.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
        } else if (state == AudioService.PlaybackState.Paused) {
            menu.add(MENU_GROUP_PLAY_CURRENT, position, Menu.NONE, R.string.audio_context_menu_play);
        } else {
            menu.add(MENU_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
            // A row that is not playing or paused gets Play only, with no Stop or Restart.
            return;
        }
        menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
        menu.add(MENU_GROUP_RESTART, position, Menu.NONE, R.string.audio_context_menu_restart);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView playState;
        final ImageView cacheState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            playState = (ImageView) row.findViewById(R.id.row_play_state);
            cacheState = (ImageView) row.findViewById(R.id.row_cache_state);
            row.setOnClickListener(this);
            // Also makes the row long-clickable; a long press builds the menu below.
            row.setOnCreateContextMenuListener(this);
        }

        /** Shows an icon, or hides the view for 0. */
        void showIcon(ImageView view, int drawable) {
            // A drawable of 0 hides the view with GONE, so it gives up its space in the row.
            if (drawable != 0) {
                view.setImageResource(drawable);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition gives the row's place in the adapter's current data, which
                // can differ from the position it was bound at after changes.
                itemClickListener.onItemClicked(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (contextMenuListener != null) {
                // The listener's items are added first, so with Menu.NONE as their order they show
                // above the state items.
                contextMenuListener.onCreateContextMenu(menu, position);
            }
            addStateItems(menu, position);
        }
    }
}
