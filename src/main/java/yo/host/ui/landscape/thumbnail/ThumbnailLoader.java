/*
 * Loads landscape thumbnails through Picasso and merges finished loads into batched update
 * signals. requestThumbnail picks a path: content or local landscapes go to loadLocalImage, which
 * falls back to building a thumbnail from the landscape archive on error; others go to
 * loadWithPicasso, unless the app is offline and the landscape is remote. Archive results arrive
 * on thumbReadySignal, while Picasso downloads arrive on updateSignal through ItemCallback and
 * queueNotify. Every requested key is kept in pendingKeys so that dispose and the static dispose
 * timer can cancel requests and invalidate cached images. setThumbnailSize must be called before
 * any request, since each load reads its width and height.
 */
package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;

import landscape.archive.thumb.ArchiveThumbnailTask;

import lib.android.Logger;
import lib.android.ThreadController;
import lib.android.collection.ListUtil;
import lib.android.geometry.FloatSize;
import lib.android.signal.Signal;

import rs.lib.mp.DebugFlags;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventListeners;
import rs.lib.mp.network.NetworkState;
import rs.lib.mp.thread.ThreadChecker;
import rs.lib.mp.time.Timer;

import yo.app.R;
import yo.host.image.PicassoProvider;
import yo.host.ui.landscape.thumbnail.load.ThumbnailListener;
import yo.host.ui.landscape.view.LandscapeViewItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.PhotoLandscapeHelper;

public abstract class ThumbnailLoader {

    /**
     * Tick listener for the dispose timer. It holds the loader's own pendingKeys list, not a
     * snapshot, so keys added after the timer starts are cleared as well.
     */
    protected static final class CacheClearListener implements EventListener<Event> {
        private final Picasso picasso;
        private final List<String> items;

        public CacheClearListener(Picasso picasso, List<String> items) {
            this.picasso = picasso;
            this.items = items;
        }

        @Override
        public void onEvent(Event event) {
            CacheCleaner.clearCache(cacheCleaner, this.picasso, this.items);
        }
    }


    /**
     * index is the list position passed to createThumbnailFromArchive, so a listener can refresh
     * that single row.
     */
    public static final class ThumbnailReadyEvent extends Event {
        public int index;

        public LandscapeViewItem viewItem;

        public ThumbnailReadyEvent(int index, LandscapeViewItem viewItem) {
            super(Event.Companion.getDefaultType());
            this.index = index;
            this.viewItem = viewItem;
        }

    }

    public static final class CacheCleaner {
        private CacheCleaner() {
        }

        public static final void clearCache(CacheCleaner cleaner, Picasso picasso, List items) {
            cleaner.clearCacheItems(picasso, items);
        }

        private final void clearCacheItems(Picasso picasso, List<String> items) {
            Logger.log("LandscapeThumbnailLoader", "clearCache: items " + items.size());
            // Invalidation runs only while a dispose timer exists. The timer is disposed and
            // nulled first, so one timer leads to at most one clear, and a clear with no timer
            // only logs.
            Timer timer = disposeTimer;
            if (timer == null) return;

            timer.dispose();
            disposeTimer = null;

            if (!items.isEmpty()) {
                ListUtil.forEach(items, new InvalidateTask(picasso));
            }

            Logger.log("LandscapeThumbnailLoader", "clearCache: finished");

        }

    }

    /**
     * Set by dispose; after that, queueNotify and archive completions no longer add keys or
     * dispatch.
     */
    private boolean disposed;

    /**
     * A single Runnable is reused for every post, so each batch of keys posts the same object.
     */
    private final Runnable notifier = () -> ThumbnailLoader.notifyUpdate(this);

    public Signal<ThumbnailReadyEvent> thumbReadySignal = new Signal<ThumbnailReadyEvent>();

    public int placeholderRes = R.drawable.landscape_thumb_placeholder;

    private FloatSize thumbnailSize;

    private final List<String> pendingKeys = new ArrayList<String>();

    /**
     * Holds a task keyed by thumbnailUrl while it runs, which blocks a second archive task for the
     * same key. FinishCallback removes the entry.
     */
    private final Map<String, ArchiveThumbnailTask> loadTasks = new ConcurrentHashMap<String, ArchiveThumbnailTask>();

    public Signal<Object> updateSignal = new Signal<Object>();

    private final PhotoLandscapeHelper photoLandscapeHelper;

    private final RoundedCornersTransformation cropTransform;

    private final Set<String> pendingRefresh = new HashSet<String>();

    private final Map<String, ItemCallback> callbacks = new HashMap<String, ItemCallback>();

    /**
     * Static, so it outlives a loader instance. A loader created before the delay runs out stops
     * it, which keeps the cached images.
     */
    private static Timer disposeTimer;

    private final Handler handler = ThreadController.Companion.getInstance().getHandler();

    private boolean transformEnabled = true;

    public static final CacheCleaner cacheCleaner = new CacheCleaner();

    public ThumbnailLoader(Context context) {
        this.photoLandscapeHelper = new PhotoLandscapeHelper(context);
        Timer timer = disposeTimer;
        if (timer != null) {
            Logger.log("LandscapeThumbnailLoader", "init: removing dispose timer");
            timer.stop();
            timer.onTick.clear();
            disposeTimer = null;
        }
        int radius = context.getResources().getDimensionPixelSize(R.dimen.organizer_thumbnail_radius);
        this.cropTransform = new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.ALL);
    }

    /**
     * The key doubles as Picasso tag, which lets cancelAllRequests cancel this request. Float
     * sizes are rounded, e.g. 120.4 x 90.6 becomes 120 x 91.
     */
    private final void loadWithPicasso(String key, ThumbnailListener listener) {
        ItemCallback callback = new ItemCallback(key);
        callbacks.put(key, callback);
        Picasso picasso = getPicasso();
        listener.onStartLoading();
        RequestCreator creator = picasso.load(key)
                .tag(key)
                .centerCrop();
        FloatSize size = thumbnailSize;
        creator = creator.resize(MathKt.roundToInt(size.width), MathKt.roundToInt(size.height));
        if (transformEnabled) {
            creator = creator.transform(cropTransform);
        }

        creator = creator.placeholder(placeholderRes);
        listener.load(creator, callback);
    }

    /**
     * These requests carry no tag, so cancelAllRequests does not reach them. A load error falls
     * back to an archive thumbnail, whose result arrives on thumbReadySignal instead of
     * updateSignal.
     */
    private final void loadLocalImage(final int index, final LandscapeViewItem item, ThumbnailListener listener) {
        listener.setPlaceholder(placeholderRes);
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                return;
            }

            @Override
            public void onError(Exception e) {
                createThumbnailFromArchive(index, item);
            }
        };
        RequestCreator creator = getPicasso().load(item.thumbnailUrl)
                .centerCrop();
        FloatSize size = thumbnailSize;
        creator = creator.resize(MathKt.roundToInt(size.width), MathKt.roundToInt(size.height));
        if (transformEnabled) {
            creator = creator.transform(cropTransform);
        }

        creator = creator.placeholder(placeholderRes);
        listener.load(creator, callback);
    }

    /**
     * Repeated keys are ignored until the queued notify is sent, so keys that finish together share
     * one update.
     */
    private final void queueNotify(String key) {
        if (disposed) return;
        if (pendingRefresh.contains(key)) return;
        pendingRefresh.add(key);
        // the update is posted by the first key of a new set
        if (1 != pendingRefresh.size()) return;
        // Trace: keys a and b finish before the post runs. a brings the set size to 1 and posts; b
        // brings it to 2 and does not. The notifier then clears both and dispatches once.
        this.handler.post(notifier);
    }

    private static final void notifyUpdate(ThumbnailLoader loader) {
        // The set is cleared before dispatching, so a key finishing during dispatch starts a new
        // post rather than being dropped.
        loader.pendingRefresh.clear();
        loader.updateSignal.dispatch(null);
    }

    public final void cancelAllRequests() {

        int size = pendingKeys.size();
        for (int i = 0; i < size; i++) {
            String key = pendingKeys.get(i);
            getPicasso().cancelTag(key);
        }
    }

    protected final void createThumbnailFromArchive(final int index, final LandscapeViewItem item) {
        Logger.log("LandscapeThumbnailLoader", "createThumbnailFromLandscapeArchive: " + item.landscapeId);
        ThreadChecker.checkThread();
        final LandscapeInfo info = item.landscapeInfo;
        if (info == null) return;
        final String key = item.thumbnailUrl;
        if (key == null) return;
        // A running task for the same key already covers this item.
        if (loadTasks.containsKey(key)) return;

        Uri uri;
        if (info.getLocalPath() != null) {
            uri = Uri.parse("file://" + info.getLocalPath());
        } else {
            uri = info.getUri();
        }

        String cacheDir = photoLandscapeHelper.getThumbDirCacheDir();
        FloatSize size = thumbnailSize;

        final ArchiveThumbnailTask task = new ArchiveThumbnailTask(uri, cacheDir, MathKt.roundToInt(size.width), MathKt.roundToInt(size.height), info);

        // The key is removed even when no file was produced, so a later request can retry. The new
        // file URI joins pendingKeys so a cache clear also invalidates it.
        class FinishCallback implements Function1<Event, Unit> {
            @Override
            public Unit invoke(Event e) {
                loadTasks.remove(key);
                File thumbFile = task.getThumbFile();
                if (thumbFile != null){
                    Logger.log("LandscapeThumbnailLoader", "onThumbFileReady: " + thumbFile);
                    if (!disposed) {
                        pendingKeys.add("file://" + thumbFile.getAbsolutePath());
                        thumbReadySignal.dispatch(new ThumbnailReadyEvent(index, item));
                    }
                }
                return Unit.INSTANCE;
            }
        }
        // The listener is attached and the key stored before start, so a task that finishes at
        // once still finds its map entry to remove.
        task.onFinishSignal.addOnce(EventListeners.of(new FinishCallback()));
        loadTasks.put(key, task);
        task.start();
    }

    /**
     * Listeners are removed before requests are cancelled, so nothing dispatches to old listeners
     * afterwards.
     */
    public final void dispose(boolean cleanupCache) {
        ThreadChecker.checkThread();
        disposed = true;
        thumbReadySignal.removeAll();
        updateSignal.removeAll();
        cancelAllRequests();
        if (cleanupCache) {
            CacheCleaner.clearCache(cacheCleaner, getPicasso(), pendingKeys);
        }
    }

    public final Picasso getPicasso() {
        return PicassoProvider.getPicasso();
    }

    /**
     * Must run on the checked thread. A null thumbnailUrl means there is nothing to load, and a
     * repeated key is not stored twice.
     */
    protected final void requestThumbnail(final int position, LandscapeViewItem item, ThumbnailListener listener) {
        ThreadChecker.checkThread();
        String itemKey = item.thumbnailUrl;
        if (itemKey == null) return;
        if (!pendingKeys.contains(itemKey)) pendingKeys.add(itemKey);
        if (LandscapeInfo.Companion.isContentUrl(item.landscapeId)) {
            loadLocalImage(position, item, listener);
            return;
        }
        LandscapeInfo landscapeInfo = item.landscapeInfo;
        if (landscapeInfo != null) {
            String id = landscapeInfo.getId();
            // A landscapeInfo without an id is treated as a broken state and throws.
            if (id == null) throw new IllegalStateException("Required value was null.");
            if (LandscapeInfo.Companion.isLocal(id)) {
                loadLocalImage(position, item, listener);
                return;
            }
        }
        // A remote landscape while offline returns without calling the listener, so its view is
        // left as it was.
        if (NetworkState.isOffline() && LandscapeInfo.Companion.isRemote(item.landscapeId)) return;
        loadWithPicasso(itemKey, listener);
    }

    public final void setThumbnailSize(FloatSize thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }

    public final void setTransformEnabled(boolean enabled) {
        this.transformEnabled = enabled;
    }

    /**
     * After the delay, the tick invalidates every key in pendingKeys, unless a new ThumbnailLoader
     * is constructed first and stops the timer.
     */
    public final void startDisposeTimer() {
        Logger.log("LandscapeThumbnailLoader", "startDisposeTimer: ...");
        ThreadChecker.checkThread();
        // 10 seconds in debug mode, otherwise 10 minutes
        long delaySec = DebugFlags.isDebug ? 10L : 600L;
        Timer timer = new Timer(TimeUnit.SECONDS.toMillis(delaySec), 1);
        timer.onTick.add(new CacheClearListener(getPicasso(), pendingKeys));
        timer.start();
        disposeTimer = timer;
    }

    /**
     * Success and error both queue a notify, so views are refreshed either way; on error they are
     * refreshed with the placeholder or error state that Picasso left.
     */
    private final class ItemCallback implements Callback {

        private final String itemKey;

        public ItemCallback(String itemKey) {
            this.itemKey = itemKey;
        }

        @Override
        public void onSuccess() {
            queueNotify(this.itemKey);
        }

        @Override
        public void onError(Exception e) {
            Logger.error("LandscapeThumbnailLoader", "download: onError " + this.itemKey);
            queueNotify(this.itemKey);
        }
    }

}
