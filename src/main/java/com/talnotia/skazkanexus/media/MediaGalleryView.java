/*
 * Shows a media gallery: a 16:9 viewport with the current frame, a row of controls with a position
 * counter, and a scrolling thumbnail strip. setMedia turns store media records into an ordered
 * list of frames and rebuilds the strip; select, the buttons and the swipe and zoom views all move
 * through index and then loadCurrent. Videos play in a WebView that play creates and pause
 * destroys, and every selection, suspension and release calls pause first. Images load through
 * NexusMediaClient, whose ready callbacks switch the status text between hidden and a retry
 * prompt.
 */
package com.talnotia.skazkanexus.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.store.NexusStoreClient;
import com.talnotia.skazkanexus.ui.ExperienceViews;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class MediaGalleryView extends LinearLayout {
  private static final String ORIGIN = "https://media-origin.example";
  private final Activity activity;
  private final NexusMediaClient media;
  private final SwipeFrame viewport;
  private final StateImage image;
  private final TextView loading;
  private final Button play;
  private final TextView count;
  private final HorizontalScrollView strip;
  private final LinearLayout thumbnails;
  /**
   * Ordered frames; index always points into this list when it is non-empty.
   */
  private final List<Frame> frames = new ArrayList<>();
  /**
   * Parallel to frames: thumbTargets.get(i) shows frames.get(i), and both are rebuilt together in
   * setMedia so loadVisibleThumbs can index them alike.
   */
  private final List<ImageView> thumbTargets = new ArrayList<>();
  /**
   * Non-null only while a video WebView exists; pause clears it before destroying the view, so
   * callbacks that compare against it ignore a stale WebView.
   */
  private WebView player;
  private int index;
  /**
   * Set by suspend and release; while true, loadCurrent, loadVisibleThumbs and loadFullscreenPhoto
   * start no loads.
   */
  private boolean suspended;
  /**
   * Asset ids and delivery refs of the last list passed to setMedia, joined in order; an identical
   * list returns early so a playing video is not stopped.
   */
  private String signature = null;
  private Dialog photoDialog;
  private ZoomImage zoomImage;
  private TextView photoLoading;
  /**
   * videoDialog holds the page's own fullscreen view from onShowCustomView, while
   * inlineVideoDialog holds the whole player WebView moved out of the viewport.
   */
  private Dialog videoDialog;
  private Dialog inlineVideoDialog;
  private View customVideo;
  private WebChromeClient.CustomViewCallback customCallback;

  public MediaGalleryView(Activity activity, NexusMediaClient media) {
    super(activity);
    this.activity = activity;
    this.media = media;
    setOrientation(VERTICAL);

    viewport = new SwipeFrame(activity);
    viewport.setBackgroundColor(0xFF080B12);
    // The wrap-content height is overridden in SwipeFrame.onMeasure to 9/16 of the width, so a
    // 1080 px width gives a height of 608 px (607.5 rounded).
    addView(viewport, new LayoutParams(-1, -2));
    image = new StateImage(activity);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    viewport.addView(image, new FrameLayout.LayoutParams(-1, -1));
    loading = new TextView(activity);
    loading.setGravity(Gravity.CENTER);
    loading.setTextSize(14);
    loading.setTextColor(0xFFBAC5D9);
    viewport.addView(loading, new FrameLayout.LayoutParams(-1, -1));
    // Tapping the status text reloads the current frame, so the retry message works as a retry
    // button.
    loading.setOnClickListener(v -> loadCurrent());
    // Success hides the status text; failure leaves it visible with the retry prompt.
    image.ready = ready -> {
      loading.setText(ready ? "" : activity.getString(R.string.gallery_retry));
      loading.setVisibility(ready ? GONE : VISIBLE);
    };

    play = ExperienceViews.button(activity, activity.getString(R.string.gallery_play), this::play, true);
    // Centered over the image; loadCurrent shows it only for video frames.
    viewport.addView(play, new FrameLayout.LayoutParams(-2, dp(52), Gravity.CENTER));
    // For a video frame a tap starts playback; otherwise it opens the fullscreen photo dialog.
    image.setOnClickListener(v -> {
      if (!frames.isEmpty() && !frames.get(index).video.isEmpty()) play(); else fullscreen();
    });
    // A horizontal swipe across the viewport steps by +1 or -1.
    viewport.move = this::move;

    LinearLayout controls = new LinearLayout(activity);
    controls.setGravity(Gravity.CENTER_VERTICAL);
    // Stepping past either end wraps around, because select takes the index modulo the frame
    // count.
    Button previous = ExperienceViews.button(activity, "‹", () -> move(-1), false);
    previous.setContentDescription(activity.getString(R.string.gallery_previous));
    controls.addView(previous, new LayoutParams(dp(48), dp(48)));
    count = new TextView(activity);
    count.setTextSize(13);
    count.setGravity(Gravity.CENTER);
    // Width 0 with weight 1 lets the counter fill whatever width the buttons leave.
    controls.addView(count, new LayoutParams(0, -2, 1));
    controls.addView(ExperienceViews.button(activity, activity.getString(R.string.gallery_fullscreen), this::fullscreen, false), new LayoutParams(-2, dp(48)));
    Button next = ExperienceViews.button(activity, "›", () -> move(1), false);
    next.setContentDescription(activity.getString(R.string.gallery_next));
    controls.addView(next, new LayoutParams(dp(48), dp(48)));
    addView(controls);

    strip = new HorizontalScrollView(activity);
    strip.setHorizontalScrollBarEnabled(false);
    thumbnails = new LinearLayout(activity);
    strip.addView(thumbnails);
    addView(strip, new LayoutParams(-1, dp(66)));
  }

  /**
   * Rounds to whole pixels, e.g. at density 2.75 dp(48) is 132.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /**
   * Accepts only a relative asset path ending in exactly 64 lowercase hex characters, with no
   * query; null or a full URL is rejected.
   */
  private static boolean photo(String ref) { return ref != null && ref.matches("^/api/v1/media/assets/[a-f0-9]{64}$"); }
  /**
   * Same asset path, optionally followed by ?player=1 and then optionally &language=ru or
   * &language=en; any other query is rejected.
   */
  private static boolean video(String ref) { return ref != null && ref.matches("^/api/v1/media/assets/[a-f0-9]{64}(?:\\?player=1(?:&language=(?:ru|en))?)?$"); }

  public int index() { return index; }
  /**
   * Only stores the value, clamping negatives to 0; nothing reloads, and setMedia applies the
   * upper bound when it selects.
   */
  public void restoreIndex(int value) { index = Math.max(0, value); }

  public void setMedia(List<NexusStoreClient.Media> incoming) {
    StringBuilder next = new StringBuilder();
    for (NexusStoreClient.Media item : incoming) next.append(item.assetId).append(item.deliveryRef);
    if (next.toString().equals(signature)) return;
    signature = next.toString();
    // Stops any video and releases every thumbnail target before those views are removed.
    pause();
    for (ImageView target : thumbTargets) media.release(target);
    thumbTargets.clear();
    thumbnails.removeAllViews();
    frames.clear();
    List<Frame> extraVideos = new ArrayList<>();
    LinkedHashMap<String, Frame> shots = new LinkedHashMap<>();
    for (NexusStoreClient.Media item : incoming) {
      // At most 8 videos are collected; later VIDEO records are dropped.
      if ("VIDEO".equalsIgnoreCase(item.role) && video(item.deliveryRef) && extraVideos.size() < 8) {
        Frame frame = new Frame();
        frame.id = item.assetId;
        // A bare ref gets the player query and the current language, e.g. .../assets/<hash>
        // becomes .../assets/<hash>?player=1&language=en. A ref with a query is kept as video()
        // accepted it, so the value always contains a question mark.
        frame.video = item.deliveryRef.contains("?") ? item.deliveryRef : item.deliveryRef + "?player=1&language=" + LanguagePreferences.language(activity);
        frame.name = item.metadata.optString("name", "");
        // Takes the first VIDEO_POSTER with the same movieId. The defaults -1 and -2 differ, so a
        // record missing movieId never matches another one missing it.
        for (NexusStoreClient.Media poster : incoming) {
          if ("VIDEO_POSTER".equalsIgnoreCase(poster.role) && poster.metadata.optInt("movieId", -1) == item.metadata.optInt("movieId", -2)) {
            frame.preview = poster.deliveryRef; break;
          }
        }
        extraVideos.add(frame);
      } else if ("SCREENSHOT".equalsIgnoreCase(item.role) && photo(item.deliveryRef)) {
        // Thumbnail and full variants of one screenshot share a frame.
        String screen = item.metadata.has("steamId") ? "shot:" + item.metadata.optString("steamId") : item.assetId;
        Frame frame = shots.get(screen);
        if (frame == null) { frame = new Frame(); frame.id = screen; shots.put(screen, frame); }
        // Every variant except thumbnail counts as the full image, and a later record of the same
        // kind overwrites the earlier ref.
        if ("thumbnail".equals(item.metadata.optString("variant"))) frame.preview = item.deliveryRef; else frame.full = item.deliveryRef;
      }
    }
    // Two videos first, then up to 60 screenshots, then the remaining videos.
    frames.addAll(extraVideos.subList(0, Math.min(2, extraVideos.size())));
    // The LinkedHashMap keeps insertion order, so the first 60 screenshots are kept. For example,
    // 5 videos and 70 screenshots give 2 videos, 60 shots and 3 videos, 65 frames.
    int added = 0;
    for (Frame frame : shots.values()) if (added++ < 60) frames.add(frame);
    if (extraVideos.size() > 2) frames.addAll(extraVideos.subList(2, extraVideos.size()));
    // Used only when no video or screenshot qualified. It takes the first HEADER, CAPSULE or COVER
    // image, matching the role case-sensitively, unlike the checks above.
    if (frames.isEmpty()) {
      for (NexusStoreClient.Media item : incoming) {
        if (photo(item.deliveryRef) && java.util.List.of("HEADER", "CAPSULE", "COVER").contains(item.role)) {
          Frame frame = new Frame();
          frame.id = item.assetId;
          frame.preview = item.deliveryRef;
          frames.add(frame);
          break;
        }
      }
    }
    // One cell per frame in the same order, so child i of thumbnails and thumbTargets.get(i) both
    // belong to frames.get(i).
    for (int i = 0; i < frames.size(); i++) {
      Frame frame = frames.get(i);
      FrameLayout cell = new FrameLayout(activity);
      ImageView thumb = new ImageView(activity);
      thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
      cell.addView(thumb, new FrameLayout.LayoutParams(-1, -1));
      thumbTargets.add(thumb);
      if (!frame.video.isEmpty()) {
        TextView icon = new TextView(activity);
        icon.setText("▶");
        icon.setTextColor(0xFFFFFFFF);
        icon.setGravity(Gravity.CENTER);
        icon.setTextSize(20);
        cell.addView(icon, new FrameLayout.LayoutParams(-1, -1));
      }
      // Without a name, the label is the 1-based position through the gallery_item string.
      cell.setContentDescription(frame.name.isEmpty() ? activity.getString(R.string.gallery_item, i + 1) : frame.name);
      // The lambda needs an effectively final copy of the loop counter.
      final int selected = i;
      cell.setOnClickListener(v -> select(selected));
      LayoutParams cellParams = new LayoutParams(dp(94), dp(58));
      cellParams.setMargins(dp(3), dp(4), dp(3), dp(4));
      thumbnails.addView(cell, cellParams);
    }
    // Clamps before select, which would otherwise wrap: index 9 with 4 frames becomes 3, not 9 mod
    // 4 = 1. With no frames it becomes 0 and select shows the missing message.
    select(index = Math.min(index, Math.max(0, frames.size() - 1)));
    // Thumbnails load lazily on scroll; the posted call runs after layout, so strip.getWidth() is
    // known.
    strip.setOnScrollChangeListener((view, x, y, oldX, oldY) -> loadVisibleThumbs());
    strip.post(this::loadVisibleThumbs);
  }

  private void loadVisibleThumbs() {
    if (suspended) return;
    // A cell is 94 dp plus 3 dp margins on each side, a 100 dp pitch. At density 1, with scrollX
    // 350 and a 400 px strip, first is 2 and last is min(size, 10), so one cell before and a few
    // after the visible range are requested.
    int width = Math.max(1, dp(100)), first = Math.max(0, strip.getScrollX() / width - 1);
    int last = Math.min(frames.size(), ((strip.getWidth() / width) + first + 4));
    for (int i = first; i < last; i++) {
      ImageView target = thumbTargets.get(i);
      if (target.getTag() != null) continue;
      Frame frame = frames.get(i);
      media.loadDelivery(target, photo(frame.preview) ? frame.preview : frame.full, "gallery-thumb:" + frame.id, 188, 106);
    }
  }

  /**
   * Wraps any value, e.g. -1 with 5 frames becomes 4 and 5 becomes 0; with no frames it only shows
   * the missing state.
   */
  private void select(int value) {
    if (frames.isEmpty()) { media.release(image); loading.setVisibility(VISIBLE); loading.setText(R.string.gallery_missing); play.setVisibility(GONE); count.setText("0 / 0"); return; }
    pause();
    index = Math.floorMod(value, frames.size());
    loadCurrent();
    count.setText((index + 1) + " / " + frames.size());
    // Highlights the selected cell with the theme's primary color; 0 clears the others to
    // transparent.
    for (int i = 0; i < thumbnails.getChildCount(); i++) thumbnails.getChildAt(i).setBackgroundColor(i == index ? ThemePreferences.palette(activity).primary : 0);
    // Centers the selected cell: at density 1, index 6 in a 400 px strip scrolls to 600 - 200 + 50
    // = 450.
    strip.post(() -> strip.smoothScrollTo(Math.max(0, index * dp(100) - strip.getWidth() / 2 + dp(50)), 0));
    // An open fullscreen photo follows the new selection.
    if (photoDialog != null) loadFullscreenPhoto();
  }

  /**
   * Releases the image target and clears it before requesting the new frame at 1280x720.
   */
  private void loadCurrent() {
    if (suspended || frames.isEmpty()) return;
    Frame frame = frames.get(index);
    media.release(image);
    image.setImageDrawable(null);
    image.setVisibility(VISIBLE);
    loading.setVisibility(VISIBLE);
    loading.setText(R.string.gallery_loading);
    play.setVisibility(frame.video.isEmpty() ? GONE : VISIBLE);
    // Prefers the full image and falls back to the preview, which for videos is the poster.
    String ref = photo(frame.full) ? frame.full : frame.preview;
    media.loadDelivery(image, ref, "gallery-frame:" + frame.id, 1280, 720);
  }
  private void move(int delta) { select(index + delta); }

  /**
   * Builds a fresh WebView for every playback; pause has already destroyed any earlier one.
   */
  private void play() {
    if (frames.isEmpty() || frames.get(index).video.isEmpty()) return;
    pause();
    Frame frame = frames.get(index);
    player = new WebView(activity);
    WebSettings settings = player.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setGeolocationEnabled(false);
    settings.setSafeBrowsingEnabled(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(player, false);
    player.setWebViewClient(new WebViewClient() {
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // A main-frame failure from the current player destroys it, shows the still image again
        // and puts the retry prompt on top.
        if (request.isForMainFrame() && view == player) activity.runOnUiThread(() -> { pause(); loadCurrent(); loading.setText(R.string.gallery_retry); loading.setVisibility(VISIBLE); });
      }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Only main-frame statuses of 400 and above trigger the fallback; subresource errors are
        // ignored.
        if (request.isForMainFrame() && view == player && response.getStatusCode() >= 400) activity.runOnUiThread(() -> { pause(); loadCurrent(); loading.setText(R.string.gallery_retry); loading.setVisibility(VISIBLE); });
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returning null lets the WebView fetch normally; any other URL gets an empty 403
        // response.
        return allowed(request.getUrl()) ? null : new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
      }
      // Returning true cancels navigation to any URL that allowed rejects.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !allowed(request.getUrl()); }
    });
    player.setWebChromeClient(new WebChromeClient() {
      @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second fullscreen request while one is shown is refused at once.
        if (customVideo != null) { callback.onCustomViewHidden(); return; }
        customVideo = view;
        customCallback = callback;
        videoDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        videoDialog.setContentView(view);
        // Closing the dialog with back also runs hideCustomVideo, which returns the view to the
        // page.
        videoDialog.setOnDismissListener(dialog -> hideCustomVideo());
        videoDialog.show();
      }
      @Override public void onHideCustomView() { hideCustomVideo(); }
      // Every page permission request, such as camera or microphone, is denied.
      @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
    });
    viewport.addView(player, new FrameLayout.LayoutParams(-1, -1));
    play.setVisibility(GONE);
    loading.setVisibility(GONE);
    // frame.video always contains a query, so the extra parameters are appended with &.
    player.loadUrl(ORIGIN + frame.video + "&embed=1&autoplay=1");
  }

  // Only the media origin over HTTPS on the default port may be loaded by the player.
  private static boolean allowed(Uri uri) {
    // getPort returns -1 when the URI names no port.
    return "https".equals(uri.getScheme()) && "media-origin.example".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  /**
   * Clears each field before acting. dialog.dismiss fires the dismiss listener, which calls this
   * method again, and the nulls make that second call do nothing, so the callback runs once.
   */
  private void hideCustomVideo() {
    View view = customVideo;
    customVideo = null;
    if (view != null && view.getParent() instanceof ViewGroup group) group.removeView(view);
    WebChromeClient.CustomViewCallback callback = customCallback;
    customCallback = null;
    Dialog dialog = videoDialog;
    if (dialog != null) { videoDialog = null; dialog.dismiss(); }
    if (callback != null) callback.onCustomViewHidden();
  }

  /**
   * Hides the page's fullscreen view and the inline dialog before tearing down the WebView.
   */
  public void pause() {
    hideCustomVideo();
    if (inlineVideoDialog != null) inlineVideoDialog.dismiss();
    WebView current = player;
    if (current != null) {
      // Cleared first, so error callbacks and the inline dialog's dismiss listener, which compare
      // against player, treat this WebView as stale.
      player = null;
      // Pauses page videos, stops loading, detaches the view, blanks the page, then destroys the
      // WebView.
      current.evaluateJavascript("document.querySelectorAll('video').forEach(v=>v.pause())", null);
      current.stopLoading();
      current.onPause();
      viewport.removeView(current);
      current.loadUrl("about:blank");
      current.destroy();
    }
  }

  /**
   * Moves the live WebView into a fullscreen dialog without reloading it; a second call while the
   * dialog is open does nothing.
   */
  private void showInlineVideo() {
    WebView current = player;
    if (current == null || inlineVideoDialog != null) return;
    viewport.removeView(current);
    FrameLayout overlay = new FrameLayout(activity);
    overlay.setBackgroundColor(0xFF000000);
    overlay.addView(current, new FrameLayout.LayoutParams(-1, -1));
    Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    inlineVideoDialog = dialog;
    overlay.addView(ExperienceViews.button(activity, activity.getString(R.string.gallery_close), dialog::dismiss, false),
        new FrameLayout.LayoutParams(-2, dp(48), Gravity.TOP | Gravity.END));
    dialog.setContentView(overlay);
    dialog.setOnDismissListener(ignored -> {
      inlineVideoDialog = null;
      overlay.removeView(current);
      // The WebView goes back into the viewport only if it is still the current player and the
      // activity is not going away.
      if (player == current && !activity.isDestroyed() && !activity.isFinishing()) {
        viewport.addView(current, new FrameLayout.LayoutParams(-1, -1));
      }
    });
    dialog.show();
  }

  /**
   * Video frames open the inline video dialog and photo frames open the zoomable photo dialog;
   * both use the current index.
   */
  private void fullscreen() {
    if (frames.isEmpty()) return;
    if (!frames.get(index).video.isEmpty()) {
      // Starts playback first if no player exists.
      if (player == null) play();
      if (player != null) showInlineVideo();
      return;
    }
    pause();
    // Only one photo dialog exists at a time.
    if (photoDialog != null) return;
    photoDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(VERTICAL);
    LinearLayout bar = new LinearLayout(activity);
    bar.addView(ExperienceViews.button(activity, activity.getString(R.string.gallery_close), () -> photoDialog.dismiss(), false));
    Button previous = ExperienceViews.button(activity, "‹", () -> movePhoto(-1), false);
    Button next = ExperienceViews.button(activity, "›", () -> movePhoto(1), false);
    bar.addView(previous, new LayoutParams(0, dp(48), 1));
    bar.addView(next, new LayoutParams(0, dp(48), 1));
    layout.addView(bar);
    zoomImage = new ZoomImage(activity);
    zoomImage.move = this::movePhoto;
    FrameLayout canvas = new FrameLayout(activity);
    canvas.addView(zoomImage, new FrameLayout.LayoutParams(-1, -1));
    photoLoading = new TextView(activity);
    photoLoading.setTextColor(0xFFD9E1F0);
    photoLoading.setGravity(Gravity.CENTER);
    canvas.addView(photoLoading, new FrameLayout.LayoutParams(-1, -1));
    photoLoading.setOnClickListener(v -> loadFullscreenPhoto());
    zoomImage.ready = ready -> {
      if (photoLoading != null) { photoLoading.setText(ready ? "" : activity.getString(R.string.gallery_retry)); photoLoading.setVisibility(ready ? GONE : VISIBLE); }
    };
    layout.addView(canvas, new LinearLayout.LayoutParams(-1, 0, 1));
    photoDialog.setContentView(layout);
    // Dismissal releases the zoom target and nulls the fields that loadFullscreenPhoto and the
    // ready callback check.
    photoDialog.setOnDismissListener(dialog -> { media.release(zoomImage); zoomImage = null; photoLoading = null; photoDialog = null; });
    photoDialog.show();
    loadFullscreenPhoto();
  }

  // Steps to the next frame in the given direction that is a photo, skipping videos.
  private void movePhoto(int delta) {
    // With frames [video, video, photo, photo], index 3 and delta 1, the loop checks 0, 1, then 2
    // and selects 2.
    if (frames.isEmpty()) return;
    int target = index;
    // Tries each frame at most once, so if every frame is a video the index stays as it was.
    for (int i = 0; i < frames.size(); i++) { target = Math.floorMod(target + delta, frames.size()); if (frames.get(target).video.isEmpty()) { select(target); return; } }
  }

  /**
   * Loads at 1920x1080, preferring the full image; the call does nothing when no photo dialog is
   * open.
   */
  private void loadFullscreenPhoto() {
    if (suspended || zoomImage == null || frames.isEmpty()) return;
    Frame frame = frames.get(index);
    media.release(zoomImage);
    zoomImage.setImageDrawable(null);
    if (photoLoading != null) { photoLoading.setText(R.string.gallery_loading); photoLoading.setVisibility(VISIBLE); }
    media.loadDelivery(zoomImage, photo(frame.full) ? frame.full : frame.preview, "gallery-full:" + frame.id, 1920, 1080);
  }

  public void suspend() {
    // Repeated calls do nothing. The index and frames are kept so that resume can reload them.
    if (suspended) return; suspended = true; pause(); media.release(image); for (ImageView target : thumbTargets) media.release(target); if (zoomImage != null) media.release(zoomImage);
  }

  public void resume() {
    // Reloads the main frame, the visible thumbnails and, if the dialog is open, the fullscreen
    // photo.
    if (!suspended) return; suspended = false; if (frames.isEmpty()) select(0); loadCurrent(); loadVisibleThumbs(); if (zoomImage != null) loadFullscreenPhoto();
  }

  /**
   * Leaves suspended set and closes the photo dialog, whose dismiss listener releases the zoom
   * target.
   */
  public void release() { suspended = true; pause(); if (photoDialog != null) photoDialog.dismiss(); media.release(image); for (ImageView target : thumbTargets) media.release(target); }

  /**
   * Forwards the media client's ready signal to the gallery's status text.
   */
  private static final class StateImage extends ImageView implements NexusMediaClient.DeliveryTarget {
    Consumer<Boolean> ready;
    StateImage(Context context) { super(context); }
    /**
     * Reads the callback once, so a concurrent reassignment cannot turn it null between check and
     * call.
     */
    @Override public void mediaReady(boolean ready) { Consumer<Boolean> callback = this.ready; if (callback != null) callback.accept(ready); }
  }

  /**
   * Claims horizontal swipes from its children and reports the direction to move.
   */
  private static final class SwipeFrame extends FrameLayout {
    private float x, y;
    private boolean horizontal;
    IntConsumer move;
    SwipeFrame(Context context) { super(context); }
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { x = event.getX(); y = event.getY(); horizontal = false; }
      // A move is a swipe when it is more than 24 px sideways, more than 1.4 times the vertical
      // distance, and started in the top 62% of the height; e.g. dx 30 with dy 20 passes, since 30
      // > 28.
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - x) > 24 && Math.abs(event.getX() - x) > Math.abs(event.getY() - y) * 1.4f && y < getHeight() * .62f) {
        // Returning true steals the gesture from the image or WebView and stops the parent from
        // scrolling.
        horizontal = true; getParent().requestDisallowInterceptTouchEvent(true); return true;
      }
      return false;
    }
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
      // Forces a 16:9 height from whatever width the parent offers.
      super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Math.round(MeasureSpec.getSize(widthSpec) * 9f / 16f), MeasureSpec.EXACTLY));
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
      // A cancelled gesture drops the claim and gives scrolling back to the parent.
      if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) { horizontal = false; getParent().requestDisallowInterceptTouchEvent(false); return false; }
      if (event.getActionMasked() == MotionEvent.ACTION_UP && horizontal) {
        // Lifting left of the starting point means next (+1); lifting right means previous (-1).
        if (move != null) move.accept(event.getX() < x ? 1 : -1);
        horizontal = false; getParent().requestDisallowInterceptTouchEvent(false); return true;
      }
      // Once claimed, every later event is consumed here.
      return horizontal || super.onTouchEvent(event);
    }
  }

  /**
   * Shows a photo with a matrix for pinch, double-tap zoom and panning, and reports swipes at fit
   * zoom.
   */
  private static final class ZoomImage extends ImageView implements NexusMediaClient.DeliveryTarget {
    final Matrix matrix = new Matrix();
    final ScaleGestureDetector scale;
    final GestureDetector gestures;
    float x, y, zoom = 1, downX;
    IntConsumer move;
    Consumer<Boolean> ready;
    boolean pinched;
    ZoomImage(Context context) {
      super(context);
      setScaleType(ScaleType.MATRIX);
      scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override public boolean onScale(ScaleGestureDetector detector) {
          // Keeps zoom within 1 to 4 and scales by the ratio, so the matrix tracks zoom. For
          // example, zoom 3 with factor 1.5 caps at 4 and posts 4/3.
          float next = Math.max(1, Math.min(4, zoom * detector.getScaleFactor()));
          matrix.postScale(next / zoom, next / zoom, detector.getFocusX(), detector.getFocusY());
          zoom = next; clamp(); return true;
        }
      });
      gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
        @Override public boolean onDown(MotionEvent event) { return true; }
        @Override public boolean onDoubleTap(MotionEvent event) {
          // A double tap returns to fit when zoomed in; otherwise it doubles around the tap point.
          if (zoom > 1) fit(); else { matrix.postScale(2, 2, event.getX(), event.getY()); zoom = 2; clamp(); }
          return true;
        }
      });
    }
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); fit(); }
    /**
     * Deferred with post so fit runs once the view has a size.
     */
    @Override public void setImageBitmap(Bitmap bitmap) { super.setImageBitmap(bitmap); post(this::fit); }
    void fit() {
      Drawable drawable = getDrawable();
      // Does nothing until there is a drawable and a laid-out width; onSizeChanged repeats it.
      if (drawable == null || getWidth() == 0) return;
      zoom = 1;
      // A 1920x1080 image in a 1080x1920 view scales by 0.5625 to 1080x607.5, centered with top
      // 656.25.
      matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
      setImageMatrix(matrix);
    }
    // Centers the image on an axis where it fits, otherwise keeps its edges from leaving the view.
    void clamp() {
      Drawable drawable = getDrawable();
      if (drawable == null) return;
      RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
      matrix.mapRect(bounds);
      float dx = 0, dy = 0;
      // View 1000 wide, mapped image 800 wide at left 50: dx = 100 - 50 = 50, which centers it. A
      // wider image with left 20 gets dx -20 so no gap shows.
      if (bounds.width() <= getWidth()) dx = (getWidth() - bounds.width()) / 2 - bounds.left;
      else if (bounds.left > 0) dx = -bounds.left; else if (bounds.right < getWidth()) dx = getWidth() - bounds.right;
      if (bounds.height() <= getHeight()) dy = (getHeight() - bounds.height()) / 2 - bounds.top;
      else if (bounds.top > 0) dy = -bounds.top; else if (bounds.bottom < getHeight()) dy = getHeight() - bounds.bottom;
      matrix.postTranslate(dx, dy);
      setImageMatrix(matrix);
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
      gestures.onTouchEvent(event); scale.onTouchEvent(event);
      // Any multi-pointer event marks the gesture, so lifting after a pinch is not taken as a
      // swipe.
      if (event.getPointerCount() > 1) pinched = true;
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = x = event.getX(); y = event.getY(); pinched = false; }
      else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scale.isInProgress()) {
        // Panning applies only when zoomed in.
        if (zoom > 1) { matrix.postTranslate(event.getX() - x, event.getY() - y); clamp(); }
        x = event.getX(); y = event.getY();
      }
      else if (event.getActionMasked() == MotionEvent.ACTION_UP && !pinched && zoom == 1 && Math.abs(event.getX() - downX) > 60 && move != null) { move.accept(event.getX() < downX ? 1 : -1); }
      // Always true, so the view keeps receiving the whole gesture.
      return true;
    }
    @Override public void mediaReady(boolean ready) { if (this.ready != null) this.ready.accept(ready); }
  }

  /**
   * A non-empty video marks a video frame; id also forms the load keys such as gallery-frame:<id>.
   */
  private static final class Frame { String id, preview = "", full = "", video = "", name = ""; }
}
