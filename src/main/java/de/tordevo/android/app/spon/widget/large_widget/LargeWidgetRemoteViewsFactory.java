/*
 * Supplies the rows of a home-screen collection widget from the feed items held by
 * WidgetDataStore, building each row as text only or with a small or large image, according to the
 * store's display mode. The host calls onDataSetChanged to swap in new items, evict images no
 * longer referenced and drop every cached row; it then calls getCount and getViewAt to render.
 * Built rows are cached per position until the next change. Images are fetched by ImageLoadTask on
 * a background thread and kept as bitmaps in memory and as JPEG files under the app's external
 * files directory. Each successful fetch schedules a store refresh through one shared timer, so
 * the row can be rebuilt with its picture.
 */
package de.tordevo.android.app.spon.widget.large_widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.util.FeatureToggles;
import app.util.ScreenUtils;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;

import app.feed.FeedItem;
import app.feed.WidgetColorScheme;
import app.feed.WidgetThemeStyler;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.preferences.AppPreferences;

import app.widget.large.WidgetDataStore;
import app.widget.large.WidgetDisplayMode;

import app.util2.FeatureFlags;
import support.ImageDownloader;
import app.util2.NightModeUtils;

import transition.IntentFactory;
import transition.ShareTextPayload;

/**
 * Factory for creating the widget item(s).
 */
class LargeWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
  private static final String TAG = "b";
  private Context context;
  private int appWidgetId;
  private List<FeedItem> items = new ArrayList<FeedItem>();
  /**
   * Built rows keyed by list position; cleared on every data change and on destroy, so an entry
   * never outlives the item list it was built from.
   */
  private ConcurrentHashMap<Integer, RemoteViews> viewCache = new ConcurrentHashMap<Integer, RemoteViews>(30);
  /**
   * Image URL to its bitmap and the URI of its file copy; the URI is null when the file could not
   * be written.
   */
  private ConcurrentHashMap<String, Pair<Bitmap, Uri>> bitmapCache = new ConcurrentHashMap<String, Pair<Bitmap, Uri>>(30);
  /**
   * Despite its name, this holds the number of download attempts made per image URL, so retries
   * are capped across tasks and not just within one.
   */
  private ConcurrentHashMap<String, Integer> uriCache = new ConcurrentHashMap<String, Integer>(30);
  /**
   * True while a task is downloading the URL; both loadImage and loadBitmap use it to avoid
   * starting a second download of the same image.
   */
  private ConcurrentHashMap<String, Boolean> loadingFlags = new ConcurrentHashMap<String, Boolean>(30);
  private WidgetDisplayMode widgetMode;
  /**
   * Starts as true and is only updated from the store's display mode in getRemoteViews and
   * onDataSetChanged.
   */
  private boolean textOnly = true;
  private Timer refreshTimer;

  public LargeWidgetRemoteViewsFactory(Context context, Intent intent) {
    this.context = context;
    // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
    this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
  }

  private interface ImageLoadCallback {
    public void onLoadSucceeded(Bitmap bm);
    public void onLoadFailed();
  }

  /**
   * Synchronized together with scheduleDelayedReload, so a timer is never cancelled while another
   * thread is replacing it.
   */
  private synchronized void cancelTimer() {
    if (refreshTimer != null) {
      refreshTimer.cancel();
      refreshTimer = null;
    }
  }

  /**
   * Deletes the files directly inside the image directory without removing the directory itself;
   * failures are only logged.
   */
  private void clearImageDirectory() {
    if (isExternalStorageMounted()) {
      File dir = new File(getImageDirectory());
      File[] files = dir.listFiles();
      if (files != null && files.length > 0) {
        for (File file : files) {
          if (!file.delete()) {
            Log.d(TAG, "Failed to delete " + file);
          }
        }
      }
    } else {
      Log.d(TAG, "External storage isn't mounted");
    }
  }

  private void deleteImageFile(Uri imageUri) {
    // The URI path is resolved relative to the image directory, mirroring how writeImageFile names
    // its files.
    if (imageUri != null && imageUri.getPath().length() > 0) {
      if (isExternalStorageMounted()) {
        File file = new File(getImageDirectory() + imageUri.getPath());
        if (file.exists() && !file.delete()) {
          Log.d(TAG, "Failed to delete " + file);
        }
      } else {
        Log.d(TAG, "External storage isn't mounted");
      }
    }
  }

  /**
   * Holds the factory only weakly, so a pending or sleeping download does not keep a destroyed
   * factory alive; every access re-reads the reference and stops touching caches once it is gone.
   */
  private static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private WeakReference<LargeWidgetRemoteViewsFactory> owner;
    private String url;
    private ImageLoadCallback callback;

    ImageLoadTask(LargeWidgetRemoteViewsFactory factory, String url, ImageLoadCallback callback) {
      this.owner = new WeakReference<LargeWidgetRemoteViewsFactory>(factory);
      this.url = url;
      this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
      return loadBitmap(voids);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      deliverResult(bitmap);
    }

    /**
     * Loads the bitmap for the url given in the constructor, with up to three tries, and
     * stores it in the cache of the factory.
     *
     * @param params unused
     * @return the loaded bitmap, or null if it was already cached, is already being loaded or could not be loaded.
     */
    protected Bitmap loadBitmap(Void... params) {
      Uri u = null;
      LargeWidgetRemoteViewsFactory f = owner.get();
      if (f == null) {
        return null;
      }

      Pair<Bitmap, Uri> ue = f.bitmapCache.get(url);
      if (ue == null || ue.first == null) {
        // The attempt count continues from earlier tasks, so with none stored a URL gets tries 1
        // to 3. Once 3 is stored, a later task bumps it to 4 and gives up without downloading.
        if (!Boolean.TRUE.equals(f.loadingFlags.get(url))) {
          f.loadingFlags.put(url, Boolean.TRUE);
          Integer retry = f.uriCache.get(url);
          if (retry == null) {
            retry = 0;
          }
          while (retry <= 3) {
            // Incremented before the check, so the final pass records 4 and skips the download,
            // which ends the loop.
            retry++;

            f = owner.get();
            if (f != null) {
              // Stored even when the download will be skipped, so the cap persists for later
              // loadImage calls.
              f.uriCache.put(url, retry);
              if (retry <= 3) {
                Log.d(TAG, "Loading image from url " + url + " retry = " + retry);

                if (AppPreferences.isBaseFlagEnabled()) {
                    FeatureToggles.doNothing();
                }
                Bitmap bm = ImageDownloader.downloadBitmap(this.url, false, MainApplication.getInstance());

                if (bm != null) {
                  if (f.isExternalStorageMounted()) {
                    u = f.writeImageFile(bm, url.replaceAll("\\W", "_"));
                  }
                  Pair<Bitmap, Uri> p = Pair.create(bm, u);
                  f.bitmapCache.put(url, p);
                  // Clearing the flag only after the bitmap is cached means getRemoteViews sees
                  // either "loading" or a cached result, never neither, for a finished URL.
                  f.loadingFlags.put(url, false);
                  return bm;
                } else {
                  Log.d(TAG, "Failed to load image " + url + " retry = " + retry);
                  // wait before retry
                  try {
                    // Blocks this background thread for 20 seconds after each failed try,
                    // including the last one before giving up.
                    Thread.sleep(20000);
                  } catch (InterruptedException ignored) {
                    ignored.printStackTrace();
                  }
                }
              }
            }
          }
          Log.d(TAG, "Giving up loading image " + url + " retry = " + retry);
          f = owner.get();
          if (f != null) {
            // Resets the flag so a later call may try again; the stored attempt count still limits
            // how many downloads that call performs.
            f.loadingFlags.put(url, false);
          }
        } else {
          Log.d(TAG, "Already loading image " + url);
        }
      }

      // A null result is also returned when the image was cached or loading already, so
      // deliverResult reports those cases to the callback as failures.
      return null;
    }

    /**
     * Passes the result to the callback, if one was given in the constructor.
     */
    protected void deliverResult(Bitmap bitmap) {
      // Runs on the main thread from onPostExecute.
      if (this.callback != null) {
        if (bitmap != null) {
          this.callback.onLoadSucceeded(bitmap);
        } else {
          this.callback.onLoadFailed();
        }
      }
    }
  }

  public static final String getImageDirectory() {
    // getExternalFilesDir(null) can return null; callers first check isExternalStorageMounted,
    // which rejects that case.
    return (MainApplication.getInstance()).getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/mmwidget";
  }

  private float getTextSize() {
    // The preference is stored as a string; with the default "14" rows use 14 sp text and 12 sp
    // headlines.
    return Float.parseFloat(AppPreferences.getWidgetConfigValueOrDefault("widget_config_textsize", "14"));
  }

  private int getPlaceholderResource(WidgetColorScheme colorScheme) {
    // Because && binds tighter than ||, SHADED always selects the night variants, while CLASSIC
    // selects them only when the device is in night mode.
    boolean nightStyle = NightModeUtils.isNightMode(MainApplication.getInstance()) && colorScheme ==
            WidgetColorScheme.CLASSIC || (colorScheme == WidgetColorScheme.SHADED);
    if (widgetMode == WidgetDisplayMode.SMALL)
      return nightStyle
              ? R.drawable.night_placeholder_icon_large
              : R.drawable.push_icon_large;
    else
      return nightStyle
              ? R.drawable.night_placeholder_logo_big
              : R.drawable.placeholder_logo_big;
  }

  private float getHeadlineTextSize() {
    return (float) (getTextSize() - 2.0);
  }

  /**
   * Starts a download only for a non-empty URL that has no cached bitmap and no download in
   * progress; the callback receives the result on the main thread.
   */
  private void loadImage(String url, final ImageLoadCallback callback) {
    if (TextUtils.isEmpty(url)) {
      return;
    } else {
      Pair<Bitmap, Uri> ue = bitmapCache.get(url);
      if (ue != null && ue.first != null) {
        return;
      } else if (Boolean.TRUE.equals(loadingFlags.get(url))) {
        return;
      }
    }
    new ImageLoadTask(this, url, callback).execute();
  }

  private Uri writeImageFile(Bitmap image, String name) {
    if (image != null && name != null && name.length() > 0) {
      if (isExternalStorageMounted()) {
        File sdCardDirectory = new File(getImageDirectory());

        // The ".nomedia" marker keeps the media scanner from indexing these images; if it cannot
        // be created, nothing is written and null is returned.
        if (sdCardDirectory.exists() || sdCardDirectory.mkdirs()) {
          File nomedia = new File(sdCardDirectory, ".nomedia");
          if (!nomedia.exists()) {
            try {
              nomedia.createNewFile();
            } catch (IOException e) {
              Log.d(TAG, "Unable to create '.nomedia' file");
              e.printStackTrace();
              return null;
            }
          }

          File outFile = new File(getImageDirectory(), name);
          // An existing file of the same name is deleted first and replaced with a fresh JPEG at
          // quality 100.
          if (outFile.exists()) {
            outFile.delete();
          }
          try (FileOutputStream out = new FileOutputStream(outFile)) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            Log.d(TAG, "Write image " + outFile + " to file system");
            // The returned URI combines the scheme prefix from the application property with the
            // file name, so its path locates the file under the image directory.
            return Uri.parse(MainApplication.getInstance().getProperty("widgetImagesUrlScheme") + name);
          } catch (Exception e) {
            Log.d(TAG, "Unable to store image");
            e.printStackTrace();
          }
        } else {
          Log.d(TAG, "Base directory can't be created for image storage (path: " + sdCardDirectory.getPath() + ")");
        }
      } else {
        Log.d(TAG, "External storage isn't mounted");
      }
    }
    return null;
  }

  private boolean isExternalStorageMounted() {
    // Requires both a mounted external storage state and a non-null app files directory, which
    // guards every later getImageDirectory call.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
            && MainApplication.getInstance().getExternalFilesDir(null) != null;
  }

  @Override
  public int getCount() {
    Log.d(TAG, "count: " + items.size());
    return items.size();
  }

  @Override
  public RemoteViews getViewAt(int position) {
    Log.d(TAG, "getting view at position " + position);
    return getRemoteViews(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, which hasStableIds declares stable even though onDataSetChanged may
    // replace the items at those positions.
    return position;
  }

  @Override
  public RemoteViews getLoadingView() {
    // Null makes the widget host show its default loading row.
    return null;
  }

  private RemoteViews getRemoteViews(final Integer position) {
    RemoteViews rv = null;
    try {
      Log.d(TAG, "getRemoteViews: feed items: " + items.size() + " - position: " + position);
      WidgetDataStore dataStore = WidgetDataStore.getInstance(context);
      // get cached view if available
      if (position < viewCache.size()) {
        rv = viewCache.get(position);
      }

      this.widgetMode = dataStore.getImageSize();
      // The mode is re-read for every row, so a changed setting applies to newly built rows even
      // before onDataSetChanged.
      this.textOnly = widgetMode == WidgetDisplayMode.NONE;
      if (rv == null) {
        // Falls back to the text layout when the storage check fails, even if an image mode is
        // chosen.
        if (textOnly || !isExternalStorageMounted()) {
          // text only view
          Log.d(TAG, "Creating text view for item " + position);
          rv = new RemoteViews(context.getPackageName(), R.layout.large_widget_item_text);
          rv.setTextViewText(R.id.news_upper_headline, items.get(position).getGroupName());
          rv.setTextViewText(R.id.mmTextNewsHeadline, items.get(position).getHeadline());
          rv.setTextViewText(R.id.mmTextNewsMeta, items.get(position).getSubtitle());

          boolean nightStyle = NightModeUtils.isNightMode(MainApplication.getInstance()) && dataStore.getBackground() ==
                  WidgetColorScheme.CLASSIC || (dataStore.getBackground() == WidgetColorScheme.SHADED);

          // Each badge exists as a day and a night view; exactly one of the pair may become
          // visible, the other is always hidden.
          boolean hasLaterPay = items.get(position).isFlagged();
          if (nightStyle) {
            rv.setViewVisibility(R.id.laterpayImage, View.GONE);
            rv.setViewVisibility(R.id.night_laterpayImage, hasLaterPay ? View.VISIBLE : View.GONE);
          } else {
            rv.setViewVisibility(R.id.laterpayImage, hasLaterPay ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.night_laterpayImage, View.GONE);
          }

          boolean hasVideo = items.get(position).isVideo();
          if (nightStyle) {
            rv.setViewVisibility(R.id.video_symbol, View.GONE);
            rv.setViewVisibility(R.id.night_video_symbol, hasVideo ? View.VISIBLE : View.GONE);
          } else {
            rv.setViewVisibility(R.id.video_symbol, hasVideo ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.night_video_symbol, View.GONE);
          }

          float headlineTextSize = getHeadlineTextSize();
          // Subtitle and group name share the headline size, which is two sp below the body size.
          float headlineMetaSize = headlineTextSize;
          float textSize = getTextSize();
          rv.setTextViewTextSize(R.id.news_upper_headline, TypedValue.COMPLEX_UNIT_SP, headlineTextSize);
          rv.setTextViewTextSize(R.id.mmTextNewsHeadline, TypedValue.COMPLEX_UNIT_SP, textSize);
          rv.setTextViewTextSize(R.id.mmTextNewsMeta, TypedValue.COMPLEX_UNIT_SP, headlineMetaSize);

          WidgetThemeStyler.applyDefaultItemColors(rv, dataStore.getBackground(), widgetMode);

          // Tapping the row opens the item's summary target inside the app, with a fixed referral
          // parameter attached to the shared text.
          final String targetUrl = items.get(position).getSummary();
          final ShareTextPayload shareText = new ShareTextPayload(targetUrl);
          final String saraRefText = "sara_ref=re-in-app-wi";
          shareText.setParams(new String[]{saraRefText});
          Intent fillInIntent = IntentFactory.createInternalIntent(shareText, context);
          rv.setOnClickFillInIntent(R.id.mmTextWidgetRow, fillInIntent);
        } else {
          // image containing view
          Log.d(TAG, "Creating image view for item " + position);
          int layoutId;
          // Any image mode other than LARGE uses the small-image layout.
          if (widgetMode == WidgetDisplayMode.LARGE) {
            layoutId = R.layout.large_widget_item_large_image;
          } else {
            layoutId = R.layout.large_widget_item_small_image;
          }
          rv = new RemoteViews(context.getPackageName(), layoutId);
          rv.setTextViewText(R.id.news_upper_headline, items.get(position).getGroupName());
          rv.setTextViewText(R.id.newsTextHeadline, items.get(position).getHeadline());
          rv.setTextViewText(R.id.newsTextMeta, items.get(position).getSubtitle());

          boolean nightStyle = NightModeUtils.isNightMode(MainApplication.getInstance())
                  && dataStore.getBackground() == WidgetColorScheme.CLASSIC ||
                  (dataStore.getBackground() == WidgetColorScheme.SHADED);

          boolean hasLaterPay = items.get(position).isFlagged();
          if (nightStyle) {
            rv.setViewVisibility(R.id.laterpayImage, View.GONE);
            rv.setViewVisibility(R.id.night_laterpayImage, hasLaterPay ? View.VISIBLE : View.GONE);
          } else {
            rv.setViewVisibility(R.id.laterpayImage, hasLaterPay ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.night_laterpayImage, View.GONE);
          }

          boolean hasVideo = items.get(position).isVideo();
          if (nightStyle) {
            rv.setViewVisibility(R.id.video_symbol, View.GONE);
            rv.setViewVisibility(R.id.night_video_symbol, hasVideo ? View.VISIBLE : View.GONE);
          } else {
            rv.setViewVisibility(R.id.video_symbol, hasVideo ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.night_video_symbol, View.GONE);
          }

          float headlineTextSize = getHeadlineTextSize();
          float headlineMetaSize = headlineTextSize;
          float textSize = getTextSize();
          rv.setTextViewTextSize(R.id.news_upper_headline, TypedValue.COMPLEX_UNIT_SP, headlineTextSize);
          rv.setTextViewTextSize(R.id.newsTextHeadline, TypedValue.COMPLEX_UNIT_SP, textSize);
          rv.setTextViewTextSize(R.id.newsTextMeta, TypedValue.COMPLEX_UNIT_SP, headlineMetaSize);

          WidgetThemeStyler.applyDefaultItemColors(rv, dataStore.getBackground(), widgetMode);

          final String targetUrl = items.get(position).getSummary();
          final ShareTextPayload shareText = new ShareTextPayload(targetUrl);
          final String saraRefText = "sara_ref=re-in-app-wi";
          shareText.setParams(new String[]{saraRefText});
          Intent fillInIntent = IntentFactory.createInternalIntent(shareText, context);
          rv.setOnClickFillInIntent(R.id.mmWidgetRow, fillInIntent);

          // The value returned by getDisplayTime serves as the image URL and as the key for every
          // image cache.
          String url = items.get(position).getDisplayTime();

            // On API 31 and later the image view is clipped to its outline, giving rounded
            // corners.
            if (FeatureFlags.isApi31OrLater()) {
                rv.setBoolean(R.id.newsImage,"setClipToOutline", true);
            }

          // Before API 31 with the CLASSIC background, a corner overlay is shown instead and the
          // image is inset by 3 dp to sit inside it; LARGE rows also switch to the matching
          // gradient.
          if(FeatureFlags.isBeforeApi31() && dataStore.getBackground() == WidgetColorScheme.CLASSIC){
            rv.setViewVisibility(R.id.newImage_corners_fallback, View.VISIBLE);

            int padding_fallback_corners = ScreenUtils.dpToPx(3.0F, context);

            rv.setViewPadding(R.id.newsImage, padding_fallback_corners, padding_fallback_corners, padding_fallback_corners ,padding_fallback_corners);

            if (widgetMode == WidgetDisplayMode.LARGE) {
              rv.setViewVisibility(R.id.image_gradient_for_fallback_corners, View.VISIBLE);
              rv.setViewVisibility(R.id.image_gradient_default, View.GONE);
              rv.setViewVisibility(R.id.image_gradient_for_rounded_corners, View.GONE);
            }
          }
          else {
            rv.setViewVisibility(R.id.newImage_corners_fallback, View.GONE);
            rv.setViewPadding(R.id.newsImage, 0, 0 , 0 ,0);

            if (widgetMode == WidgetDisplayMode.LARGE) {
              // In LARGE mode exactly one of the three gradients ends up visible: the rounded one
              // from API 31 and the default one otherwise.
              if(FeatureFlags.isApi31OrLater()) {
                rv.setViewVisibility(R.id.image_gradient_for_rounded_corners, View.VISIBLE);
                rv.setViewVisibility(R.id.image_gradient_default, View.GONE);
              } else {
                rv.setViewVisibility(R.id.image_gradient_default, View.VISIBLE);
                rv.setViewVisibility(R.id.image_gradient_for_rounded_corners, View.GONE);
              }
              rv.setViewVisibility(R.id.image_gradient_for_fallback_corners, View.GONE);
            }
          }

          // URLs ending in "gif" are never downloaded and get the placeholder like rows without a
          // URL.
          if (url != null && url.length() > 0 && isLoadableImage(url)) {
            Pair<Bitmap, Uri> ue = bitmapCache.get(url);
            if (ue == null) {
              // no image: set placeholder and load image
              loadImage(url, new ImageLoadCallback() {
                @Override
                public void onLoadSucceeded(Bitmap bm) {
                  if (bm != null) {
                    // if a valid context is available
                    if (context != null) {
                      // schedule a refresh of the widget data
                      scheduleDelayedReload();
                    }
                  }
                }

                @Override
                public void onLoadFailed() {
                }
              });
              // The placeholder stays until that later rebuild finds the bitmap in the cache.
              rv.setImageViewResource(R.id.newsImage, getPlaceholderResource(dataStore.getBackground()));
            } else {
              Log.d(TAG, "Image found in cache for item " + position);
              Uri imageUri = null;
              if (ue != null) {
                // A bitmap cached while storage was unavailable gets its file written now and the
                // cache entry updated with the new URI.
                if ((ue.second == null) && (ue.first != null) && isExternalStorageMounted()) {
                  imageUri = writeImageFile(ue.first, url.replaceAll("\\W", "_"));
                  ue = Pair.create(ue.first, imageUri);
                  bitmapCache.put(url, ue);
                }

                // The file URI is preferred when its file still exists; otherwise the in-memory
                // bitmap is sent, and with neither the image view keeps the layout's default.
                if ((ue.second != null) && (ue.second.getPath().length() > 0) && isExternalStorageMounted() && new File(getImageDirectory() + ue.second.getPath()).exists()) {
                  Log.d(TAG, "Setting uri image for item " + position);
                  rv.setImageViewUri(R.id.newsImage, ue.second);
                } else if (ue.first != null) {
                  Log.d(TAG, "Setting bitmap image for item " + position);
                  rv.setImageViewBitmap(R.id.newsImage, ue.first);
                }
              }
            }
          } else {
            Log.d(TAG, "No image url for item " + position);
            rv.setImageViewResource(R.id.newsImage, getPlaceholderResource(dataStore.getBackground()));
          }
        }
      } else {
        // A cached row is reused with only its colors re-applied, so a changed background takes
        // effect without rebuilding text or images.
        WidgetThemeStyler.applyItemColors(rv, dataStore.getBackground(), widgetMode, true);
      }
      // Only reached on success, so the loading row built in the catch block is never cached and
      // is rebuilt on the next request.
      viewCache.put(position, rv);
    } catch (IndexOutOfBoundsException e) {
      // list data is beeing loaded
      Log.d(TAG, "Creating loading view due to error for position " + position);
      // Accessing a position past the current item list lands here, for example while the list is
      // being replaced; the row shows a loading text in German.
      rv = new RemoteViews(context.getPackageName(), R.layout.large_widget_item_text);
      rv.setTextViewText(R.id.mmTextNewsHeadline, "Daten werden geladen ...");
      rv.setTextViewText(R.id.mmTextNewsMeta, "");
    }

    return rv;
  }

  private final boolean isLoadableImage(String url) {
    return !url.endsWith("gif");
  }

  @Override
  public int getViewTypeCount() {
    // One view type is declared per display mode constant.
    return WidgetDisplayMode.values().length;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public void onCreate() {
    Log.d(TAG, "onCreate");
    // textOnly still has its initial true value when onCreate runs, as nothing sets it before
    // onDataSetChanged.
    if (!textOnly) {
      clearImageDirectory();
    }
    try {
      // Blocks the calling thread for three seconds before returning.
      Thread.sleep(3000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDataSetChanged() {
    Log.d(TAG, "onDataSetChanged");
    WidgetDataStore dataStore = WidgetDataStore.getInstance(context);
    widgetMode = dataStore.getImageSize();
    textOnly = widgetMode == WidgetDisplayMode.NONE;

    List<FeedItem> newItems = dataStore.getItems();
    // With no image mode, every file, bitmap, attempt count and loading flag is dropped.
    if (textOnly) {
      // remove all images
      Log.d(TAG, "text only - clearing all images");
      clearImageDirectory();
      bitmapCache.clear();
      uriCache.clear();
      loadingFlags.clear();
    } else {
      // Iterates a copy of the keys so entries can be removed from the map during the loop.
      Set<String> bmpKeys = new HashSet<>(bitmapCache.keySet());
      boolean contains;
      for (String key: bmpKeys) {
        contains = false;
        for (FeedItem item: newItems) {
          // Keys are matched case-insensitively against every new item's image URL; unmatched
          // images are recycled, their files deleted and their attempt counts reset, while loading
          // flags are kept.
          if (key.equalsIgnoreCase(item.getDisplayTime())) {
            contains = true;
            break;
          }
        }
        if (!contains) {
          Pair<Bitmap, Uri> vals = bitmapCache.get(key);
          vals.first.recycle();
          Uri imageUri = vals.second;
          if (imageUri != null) {
            deleteImageFile(imageUri);
          }
          bitmapCache.remove(key);
          uriCache.remove(key);
          Log.d(TAG, "removed and recycled " + key);
        }
      }
    }
    // Every cached row is dropped because positions may now refer to different items; the new list
    // is assigned last.
    viewCache.clear();
    items = newItems;
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy");
    cancelTimer();
    items.clear();
    // Image state is only cleared when the last known mode used images.
    if (!textOnly) {
      bitmapCache.clear();
      uriCache.clear();
      loadingFlags.clear();
      clearImageDirectory();
    }
    viewCache.clear();
  }

  /**
   * Cancelling first collapses a burst of finished downloads into one refresh, issued 200 ms after
   * the last of them on the timer's own thread.
   */
  private synchronized void scheduleDelayedReload() {
    cancelTimer();
    refreshTimer = new Timer();
    // reload the widget data after a short delay
    refreshTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        WidgetDataStore dataStore = WidgetDataStore.getInstance(context);
        dataStore.refresh();
      }
    }, 200);
  }
}
