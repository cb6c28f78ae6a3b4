/*
 * Shows a native ad's media in one FrameLayout that stacks a main image, a slot for a third-party
 * view, a video container holding a TextureView, and an overlay of controls. setMediaState picks
 * which of these layers are visible for each playback phase. Viewability is reported in two
 * stages: the primary VisibilityTracker's callback sets mostlyVisible and registers the view with
 * the secondary tracker, whose callback sets completelyVisible and notifies ViewabilityListeners
 * with onMediaVisible and onMediaHidden. Both stages ignore events while the view is detached, and
 * visible reports are also ignored while playback is held. Surface events from the TextureView are
 * forwarded to registered surface listeners, and onMeasure sizes the view as a 16:9 box.
 */
package com.nordenor.android.sdk.nativeads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenor.android.sdk.Configuration;
import com.nordenor.android.sdk.resources.DrawableAsset;
import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.util.DimensionUtils;
import com.nordenor.android.sdk.util.Util;
import com.nordenor.android.sdk.view.custom.CircularProgressBar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Media view of a native ad
 */
public class AdClientMediaView extends FrameLayout implements TextureView.SurfaceTextureListener {
    // 16:9 aspect ratio and its inverse
    private static final float ASPECT = 0.5625F;
    private static final float ASPECT_INV = 1.7777778F;

    /**
     * These pixel sizes are converted from dp once, in the constructor, before initViews runs,
     * because initViews reads them to size and pad the overlay controls.
     */
    private final int largeSize;
    private final int smallSize;
    private final int volumeButtonSize;
    private final int margin;
    private final float textSize;
    /**
     * Raised by the primary tracker's callback and lowered by its invisible branch or by
     * holdPlayback; the secondary stage only acts while it is true.
     */
    private AtomicBoolean mostlyVisible = new AtomicBoolean(false);
    /**
     * Raised only by the secondary tracker's callback while mostlyVisible holds; that rising edge
     * is what sends onMediaVisible to the listeners.
     */
    private AtomicBoolean completelyVisible = new AtomicBoolean(false);
    /**
     * Kept in step with onAttachedToWindow and onDetachedFromWindow; every tracker branch requires
     * it to be true, so reports that arrive while detached change no flag.
     */
    private AtomicBoolean attachedToWindow = new AtomicBoolean(false);
    /**
     * While true, both trackers' visible branches are skipped, so neither flag can rise again
     * until resumePlayback clears it.
     */
    private boolean playbackHeld;
    /**
     * Guards addTextureView so that at most one TextureView is added until removeTextureView
     * clears the flag.
     */
    private boolean textureAttached;
    /**
     * Starts as MUTED to match the muted icon that initViews puts on the volume button;
     * setVolumeState compares against it to skip repeat updates.
     */
    private VolumeState volumeState;
    private TextureView textureView;
    private ProgressBar loadingProgress;
    private RelativeLayout overlayContainer, videoContainer;
    private LinearLayout thirdPartyContainer;
    private View thirdPartyView;
    private ImageView mainImage;
    private ImageView volumeButton, playButton;
    private TextView overlayLabel;
    private TextView debugPsText, debugVsText, debugIdText;
    private TextView debugPVisibleText, debugFVisibleText, debugAttachText;
    private Drawable mutedIcon, unmutedIcon;
    /**
     * These three fields are marked non-null because initViews assigns them during construction.
     */
    @NonNull
    private RelativeLayout circleContainer;
    @NonNull
    private CircularProgressBar progressCircle;
    @NonNull
    private TextView countdownText;
    /**
     * Both trackers are final and are created after initViews, so no view setup code may touch
     * them.
     */
    private final VisibilityTracker primaryTracker;
    private final VisibilityTracker secondaryTracker;
    /**
     * A copy-on-write set lets the tracker callbacks iterate while listeners are added or removed,
     * and it stores a listener only once. While the set is not empty, the view stays registered
     * with the primary tracker.
     */
    private CopyOnWriteArraySet<ViewabilityListener> mediaListeners =
            new CopyOnWriteArraySet<>();
    /**
     * Receives the listeners passed to the overridden add and remove methods, so this class
     * notifies them itself from its attach and detach callbacks.
     */
    private CopyOnWriteArraySet<View.OnAttachStateChangeListener> attachStateListeners =
            new CopyOnWriteArraySet<>();
    private CopyOnWriteArraySet<TextureView.SurfaceTextureListener> surfaceListeners =
            new CopyOnWriteArraySet<>();
    /**
     * Atomic so that it can be read and written without locking. It is kept here for the caller
     * and is not used by the layout.
     */
    private AtomicLong currentPosition = new AtomicLong();
    private MediaState mediaState;

    /**
     * Adds the layers in z-order. The child added last draws on top, so the order is main image,
     * third-party container, video container, then the overlay container with its controls, and
     * the debug panel above all of them. Runs from the constructor after the size fields are set
     * and before the trackers exist.
     */
    private void initViews() {
        mainImage = new ImageView(getContext());
        RelativeLayout.LayoutParams mainImageLayoutParams =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mainImageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainImage.setLayoutParams(mainImageLayoutParams);
        addView(mainImage);

        thirdPartyContainer = new LinearLayout(getContext());
        thirdPartyContainer.setLayoutParams(
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL));
        addView(thirdPartyContainer);
        // The container starts gone; only the NETWORK state in applyMediaState makes it visible.
        thirdPartyContainer.setVisibility(GONE);

        videoContainer = new RelativeLayout(getContext());
        // Clickable so that taps on the video area are consumed here; setVideoClickListener
        // attaches the handler to this container.
        videoContainer.setClickable(true);
        videoContainer.setLayoutParams(
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
        videoContainer.setGravity(Gravity.CENTER);
        addView(videoContainer);

        overlayContainer = new RelativeLayout(getContext());
        overlayContainer.setLayoutParams(
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
        addView(overlayContainer);

        // The spinner is a square of largeSize pixels centred over the media, drawn on the
        // half-transparent rounded background.
        RelativeLayout.LayoutParams screenSizeParams =
                new RelativeLayout.LayoutParams(largeSize, largeSize);
        screenSizeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingProgress = new ProgressBar(getContext());
        loadingProgress.setClickable(true);
        loadingProgress.setLayoutParams(screenSizeParams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            loadingProgress.setBackground(new RoundedShadowDrawable(getContext()));
        } else {
            loadingProgress.setBackgroundDrawable(new RoundedShadowDrawable(getContext()));
        }
        loadingProgress.setIndeterminate(true);
        overlayContainer.addView(loadingProgress);

        RelativeLayout.LayoutParams playButtonLayoutParams =
                new RelativeLayout.LayoutParams(largeSize, largeSize);
        playButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playButton = new ImageView(getContext());
        playButton.setId((int) Util.generateUniqueId());
        playButton.setClickable(true);
        playButton.setLayoutParams(playButtonLayoutParams);
        playButton.setImageDrawable(DrawableAsset.NATIVE_PLAY.createDrawable(getContext()));
        overlayContainer.addView(playButton);

        RelativeLayout.LayoutParams textLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The label sits in the bottom-right corner, the same corner as the volume button.
        // applyMediaState shows the label only in FINISHED, where the volume button is hidden, so
        // the two do not appear together.
        textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textLayoutParams.bottomMargin = margin;
        textLayoutParams.rightMargin = margin;
        overlayLabel = new TextView(getContext());
        overlayLabel.setPadding(margin, margin, margin, margin);
        overlayLabel.setClickable(true);
        overlayLabel.setId((int) Util.generateUniqueId());
        overlayLabel.setLayoutParams(textLayoutParams);
        overlayLabel.setGravity(Gravity.CENTER);
        overlayLabel.setTextColor(Color.WHITE);
        overlayLabel.setLines(1);
        overlayLabel.setTypeface(null, Typeface.BOLD);
        overlayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            overlayLabel.setBackground(new OutlinedRoundRectDrawable(getContext()));
        } else {
            //noinspection deprecation
            overlayLabel.setBackgroundDrawable(new OutlinedRoundRectDrawable(getContext()));
        }
        overlayLabel.setVisibility(GONE);
        overlayContainer.addView(overlayLabel);

        // Both icons are created once here; setVolumeState swaps them on the volume button instead
        // of creating new drawables.
        mutedIcon = DrawableAsset.NATIVE_MUTED.createDrawable(getContext());
        unmutedIcon = DrawableAsset.NATIVE_UNMUTED.createDrawable(getContext());
        RelativeLayout.LayoutParams volumeLayoutParams =
                new RelativeLayout.LayoutParams(volumeButtonSize, volumeButtonSize);
        volumeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        volumeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        volumeLayoutParams.bottomMargin = margin;
        volumeLayoutParams.rightMargin = margin;
        volumeButton = new ImageView(getContext());
        volumeButton.setId((int) Util.generateUniqueId());
        volumeButton.setLayoutParams(volumeLayoutParams);
        volumeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        volumeButton.setPadding(margin, margin, margin, margin);
        volumeButton.setImageDrawable(mutedIcon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            volumeButton.setBackground(new RoundedShadowDrawable(getContext()));
        } else {
            //noinspection deprecation
            volumeButton.setBackgroundDrawable(new RoundedShadowDrawable(getContext()));
        }
        // Hidden at first; applyMediaState makes the button visible during BUFFERING and PLAYING.
        volumeButton.setVisibility(GONE);
        overlayContainer.addView(volumeButton);

        // The countdown badge is a largeSize square pinned to the top-right corner with the
        // standard margin.
        RelativeLayout.LayoutParams container =
                new RelativeLayout.LayoutParams(largeSize, largeSize);
        container.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        container.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        container.topMargin = margin;
        container.rightMargin = margin;
        circleContainer = new RelativeLayout(getContext());
        circleContainer.setLayoutParams(container);

        RelativeLayout.LayoutParams progress =
                new RelativeLayout.LayoutParams(largeSize, largeSize);
        progress.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The ring is inset by a third of the margin on each side, and its stroke width is that
        // same value. For example, a 30 px margin gives a 10 px inset and a 10 px stroke.
        progress.setMargins(margin / 3, margin / 3, margin / 3, margin / 3);
        progressCircle = new CircularProgressBar(getContext());
        progressCircle.setLayoutParams(progress);
        progressCircle.setColor(Color.WHITE);
        progressCircle.setClickable(false);
        progressCircle.setFocusableInTouchMode(false);
        progressCircle.setBackgroundColor(Color.TRANSPARENT);
        progressCircle.setProgressBarWidth(margin / 3);
        progressCircle.setBackgroundProgressBarWidth(margin / 3);

        RelativeLayout.LayoutParams countdown =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        countdown.addRule(RelativeLayout.CENTER_IN_PARENT);
        countdownText = new TextView(getContext());
        countdownText.setGravity(Gravity.CENTER_VERTICAL);
        countdownText.setLayoutParams(countdown);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setClickable(false);
        countdownText.setFocusableInTouchMode(false);
        countdownText.setTypeface(null, Typeface.BOLD);
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // The text is added before the ring, so the ring draws over the countdown number within
        // the badge.
        circleContainer.addView(countdownText);
        circleContainer.addView(progressCircle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            circleContainer.setBackground(new RoundedShadowDrawable(getContext()));
        } else {
            //noinspection deprecation
            circleContainer.setBackgroundDrawable(new RoundedShadowDrawable(getContext()));
        }

        overlayContainer.addView(circleContainer);

        // The debug panel exists only in debug configuration. In any other configuration the debug
        // TextViews stay null, which is why every setDebug method checks for null first.
        if (Configuration.isDebug()) {
            LinearLayout debugContainer = new LinearLayout(getContext());
            debugContainer.setLayoutParams(
                    new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
            debugContainer.setGravity(Gravity.CENTER_VERTICAL);
            debugContainer.setOrientation(LinearLayout.VERTICAL);
            debugContainer.setBackgroundColor(Color.TRANSPARENT);
            debugContainer.setClickable(false);
            debugContainer.setFocusableInTouchMode(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                debugContainer.setBackground(new RoundedShadowDrawable(getContext()));
            } else {
                //noinspection deprecation
                debugContainer.setBackgroundDrawable(new RoundedShadowDrawable(getContext()));
            }

            debugIdText = new TextView(getContext());
            debugIdText.setGravity(Gravity.CENTER_VERTICAL);
            debugIdText.setTextColor(Color.GREEN);
            debugIdText.setClickable(false);
            debugIdText.setFocusableInTouchMode(false);
            debugContainer.addView(debugIdText);
            debugPsText = new TextView(getContext());
            debugPsText.setGravity(Gravity.CENTER_VERTICAL);
            debugPsText.setTextColor(Color.RED);
            debugPsText.setClickable(false);
            debugPsText.setFocusableInTouchMode(false);
            debugContainer.addView(debugPsText);
            debugVsText = new TextView(getContext());
            debugVsText.setGravity(Gravity.CENTER_VERTICAL);
            debugVsText.setTextColor(Color.GREEN);
            debugVsText.setClickable(false);
            debugVsText.setFocusableInTouchMode(false);
            debugContainer.addView(debugVsText);
            debugAttachText = new TextView(getContext());
            debugAttachText.setGravity(Gravity.CENTER_VERTICAL);
            debugAttachText.setTextColor(Color.RED);
            debugAttachText.setClickable(false);
            debugAttachText.setFocusableInTouchMode(false);
            debugContainer.addView(debugAttachText);
            debugFVisibleText = new TextView(getContext());
            debugFVisibleText.setGravity(Gravity.CENTER_VERTICAL);
            debugFVisibleText.setTextColor(Color.GREEN);
            debugFVisibleText.setClickable(false);
            debugFVisibleText.setFocusableInTouchMode(false);
            debugContainer.addView(debugFVisibleText);
            debugPVisibleText = new TextView(getContext());
            debugPVisibleText.setGravity(Gravity.CENTER_VERTICAL);
            debugPVisibleText.setTextColor(Color.RED);
            debugPVisibleText.setClickable(false);
            debugPVisibleText.setFocusableInTouchMode(false);
            debugContainer.addView(debugPVisibleText);

            this.addView(debugContainer);
        }
    }

    /**
     * Constructor.
     */
    public AdClientMediaView(@NonNull Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     */
    public AdClientMediaView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     */
    public AdClientMediaView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The order here matters: the sizes come first, then initViews (which reads them), then
        // the trackers, and finally setMediaState, which changes the views that initViews created.
        this.largeSize = DimensionUtils.dpToPx(40, context);
        this.smallSize = DimensionUtils.dpToPx(35, context);
        this.volumeButtonSize = DimensionUtils.dpToPx(40, context);
        this.margin = DimensionUtils.dpToPx(10, context);
        this.textSize = DimensionUtils.dpToPxFloat(6, context);
        this.volumeState = VolumeState.MUTED;

        initViews();

        // The first-stage callback handles only the visible list when it has entries. The
        // invisible list is examined only when the visible list is empty, so one report that
        // carries both lists acts on the visible entries alone.
        primaryTracker = new VisibilityTracker(context);
        primaryTracker.setVisibilityTrackerListener(new VisibilityTracker.VisibilityTrackerListener() {
            @Override
            public void onVisibilityChanged(List<View> visibleList, List<View> invisibleList) {
                if (!visibleList.isEmpty()) {
                    for (View view : visibleList) {
                        // Only an entry that is this very instance counts, and the break stops the
                        // loop after the first match, so one report changes the flags at most
                        // once.
                        if (view != null && view instanceof AdClientMediaView) {
                            if (view == AdClientMediaView.this
                                    && !playbackHeld
                                    && attachedToWindow.get()
                                    && !mostlyVisible.get()) {

                                mostlyVisible.set(true);
                                setDebugFVisibleText(true);
                                // The view joins the secondary tracker only here, with the value
                                // 75, so the second stage runs only after the first stage has
                                // fired. No listener is notified at this stage.
                                secondaryTracker.addView(view, 75);
                                break;
                            }
                        }
                    }
                } else if (!invisibleList.isEmpty()) {
                    for (View view : invisibleList) {
                        if (view != null && view instanceof AdClientMediaView) {
                            if (view == AdClientMediaView.this
                                    && attachedToWindow.get()
                                    && mostlyVisible.get()) {

                                // Dropping out of the first stage also stops the second-stage
                                // tracking and clears completelyVisible, so a later return is
                                // reported again. Listeners get onMediaHidden even if
                                // completelyVisible was never set.
                                completelyVisible.set(false);
                                secondaryTracker.removeView(view);

                                mostlyVisible.set(false);
                                setDebugFVisibleText(false);
                                if (!mediaListeners.isEmpty()) {
                                    for (ViewabilityListener listener : mediaListeners) {
                                        if (listener != null) {
                                            listener.onMediaHidden((AdClientMediaView) view);
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        });

        // The second-stage callback fires onMediaVisible only on the rise from not completely
        // visible to completely visible, and onMediaHidden only on the matching fall. Both
        // branches require mostlyVisible, so the view must have passed the first stage.
        secondaryTracker = new VisibilityTracker(context);
        secondaryTracker.setVisibilityTrackerListener(new VisibilityTracker.VisibilityTrackerListener() {
            @Override
            public void onVisibilityChanged(List<View> visibleList, List<View> invisibleList) {
                if (!visibleList.isEmpty()) {
                    for (View view : visibleList) {
                        if (view != null && view instanceof AdClientMediaView) {
                            if (view == AdClientMediaView.this
                                    && !playbackHeld
                                    && attachedToWindow.get()
                                    && mostlyVisible.get()
                                    && !completelyVisible.get()) {

                                completelyVisible.set(true);
                                setDebugPVisibleText(true);
                                if (!mediaListeners.isEmpty()) {
                                    for (ViewabilityListener listener : mediaListeners) {
                                        if (listener != null) {
                                            listener.onMediaVisible((AdClientMediaView) view);
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                } else if (!invisibleList.isEmpty()) {
                    for (View view : invisibleList) {
                        if (view != null && view instanceof AdClientMediaView) {
                            if (view == AdClientMediaView.this
                                    && attachedToWindow.get()
                                    && mostlyVisible.get()
                                    && completelyVisible.get()) {

                                // Clearing the flag before notifying means a later visible report
                                // from the secondary tracker can raise it and notify the listeners
                                // again.
                                completelyVisible.set(false);
                                setDebugPVisibleText(false);
                                if (!mediaListeners.isEmpty()) {
                                    for (ViewabilityListener listener : mediaListeners) {
                                        if (listener != null) {
                                            listener.onMediaHidden((AdClientMediaView) view);
                                        }
                                    }
                                }

                                break;
                            }
                        }
                    }
                }
            }
        });

        // Each new view starts in IMAGE, which shows only the main image and hides the overlay
        // container.
        setMediaState(MediaState.IMAGE);
    }

    /**
     * Does nothing
     */
    @Override
    public void removeAllViews() {
        //empty
    }

    /**
     * Adds attach listener
     */
    @Override
    public void addOnAttachStateChangeListener(View.OnAttachStateChangeListener listener) {
        // Listeners go into this class's own set rather than into View's list, so they are called
        // from onAttachedToWindow and onDetachedFromWindow below, once per real change of state.
        attachStateListeners.add(listener);
    }

    /**
     * Removes attach listener
     */
    @Override
    public void removeOnAttachStateChangeListener(View.OnAttachStateChangeListener listener) {
        attachStateListeners.remove(listener);
    }

    /**
     * Marks this view as attached and notifies attach listeners.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The check-then-set means a second attach without a detach between them does not notify
        // the listeners again.
        if (!attachedToWindow.get()) {
            attachedToWindow.set(true);
            setDebugAttachText(true);
            if (!attachStateListeners.isEmpty()) {
                for (View.OnAttachStateChangeListener listener : attachStateListeners) {
                    if (listener != null) {
                        listener.onViewAttachedToWindow(this);
                    }
                }
            }
        }
    }

    /**
     * Marks this view as detached and notifies attach listeners.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // As with attach, only a true-to-false change notifies, so repeated detach calls are
        // ignored.
        if (attachedToWindow.get()) {
            attachedToWindow.set(false);
            setDebugAttachText(false);
            if (!attachStateListeners.isEmpty()) {
                for (View.OnAttachStateChangeListener listener : attachStateListeners) {
                    if (listener != null) {
                        listener.onViewDetachedFromWindow(this);
                    }
                }
            }
        }
    }

    /**
     * @return true if view is attached to window
     */
    boolean isAttached() {
        return attachedToWindow.get();
    }

    /**
     * Adds visibility listener
     */
    void addMediaListener(ViewabilityListener listener) {
        // Registers with the primary tracker, passing 1, each time a listener is added; repeat
        // registrations go to the tracker unchanged.
        mediaListeners.add(listener);
        primaryTracker.addView(this, 1);
    }

    /**
     * Removes visibility listener
     */
    void removeMediaListener(ViewabilityListener listener) {
        mediaListeners.remove(listener);
        // The view leaves both trackers only after the last listener is gone. The visibility flags
        // keep their values and no hidden event is sent.
        if (mediaListeners.isEmpty()) {
            primaryTracker.removeView(this);
            secondaryTracker.removeView(this);
        }
    }

    /**
     * @return true if view is reported visible by the primary tracker
     */
    public boolean isMostlyVisible() {
        return mostlyVisible.get();
    }

    /**
     * @return true if view is reported visible by the secondary (75) tracker
     */
    boolean isCompletelyVisible() {
        return completelyVisible.get();
    }

    /**
     * Holds playing, sets visibilities to false and removes view from the secondary tracker
     */
    void holdPlayback() {
        // Clears both flags silently, without calling onMediaHidden. The view stays with the
        // primary tracker, so after resumePlayback the next visible report starts the first stage
        // again.
        playbackHeld = true;
        mostlyVisible.set(false);
        secondaryTracker.removeView(this);
        completelyVisible.set(false);
    }

    /**
     * Releases the playback hold
     */
    void resumePlayback() {
        // The flags are not restored here; they rise again only when the trackers next report this
        // view as visible.
        playbackHeld = false;
    }

    /**
     * Sets debug media state text
     */
    void setDebugPsText(String text) {
        if (debugPsText != null) {
            debugPsText.setText("PS: " + text);
        }
    }

    /**
     * Sets debug id text
     */
    void setDebugIdText(long id) {
        if (debugIdText != null) {
            debugIdText.setText("ID: " + id);
        }
    }

    /**
     * Sets debug window attached text
     */
    void setDebugAttachText(boolean state) {
        if (debugAttachText != null) {
            debugAttachText.setText("ATACH: " + state);
        }
    }

    /**
     * Sets debug primary visibility text
     */
    void setDebugFVisibleText(boolean state) {
        if (debugFVisibleText != null) {
            debugFVisibleText.setText("F VISIBLE: " + state);
        }
    }

    /**
     * Sets debug secondary visibility text
     */
    void setDebugPVisibleText(boolean state) {
        if (debugPVisibleText != null) {
            debugPVisibleText.setText("P VISIBLE: " + state);
        }
    }

    /**
     * Inherited method from SurfaceTextureListener
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Forwards the callback from the TextureView, which gets this object as its listener in
        // addTextureView, to every registered listener that is not null.
        for (TextureView.SurfaceTextureListener listener : surfaceListeners) {
            if (listener != null) {
                listener.onSurfaceTextureAvailable(surfaceTexture, width, height);
            }
        }
    }

    /**
     * Inherited method from SurfaceTextureListener
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        //empty
    }

    /**
     * Inherited method from SurfaceTextureListener
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true tells the TextureView that the SurfaceTexture may be released once this
        // method returns, so listeners must stop using it during this call.
        for (TextureView.SurfaceTextureListener listener : surfaceListeners) {
            if (listener != null) {
                listener.onSurfaceTextureDestroyed(surfaceTexture);
            }
        }
        return true;
    }

    /**
     * Inherited method from SurfaceTextureListener
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        //empty
    }

    /**
     * Sets texture view listener
     */
    void addSurfaceListener(TextureView.SurfaceTextureListener listener) {
        // A listener added after the texture already exists gets onSurfaceTextureAvailable at
        // once, with the TextureView's current width and height, so it does not miss that
        // callback. A null listener is stored but never called.
        surfaceListeners.add(listener);
        if (textureView != null) {
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            if (surfaceTexture != null && listener != null) {
                listener.onSurfaceTextureAvailable(surfaceTexture,
                        textureView.getWidth(),
                        textureView.getHeight());
            }
        }
    }

    void removeSurfaceListener(TextureView.SurfaceTextureListener listener) {
        if (listener != null) {
            surfaceListeners.remove(listener);
        }
    }

    /**
     * Sets and initializes texture view
     */
    void addTextureView() {
        // Repeat calls return early, so only one TextureView is added until removeTextureView
        // resets the flag.
        if (textureAttached) {
            return;
        }

        textureAttached = true;
        RelativeLayout.LayoutParams textureParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textureParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The TextureView spans the container's width with wrapped height and is centred in the
        // container.
        textureParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        textureView = new TextureView(getContext());
        textureView.setClickable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            textureView.setOpaque(false);
        }
        // This object becomes the surface listener, so surface events reach surfaceListeners
        // through the overrides above.
        textureView.setSurfaceTextureListener(this);
        textureView.setLayoutParams(textureParams);
        videoContainer.addView(textureView);
        // The container is shown here whatever the current media state is; the next setMediaState
        // call decides its visibility again.
        videoContainer.setVisibility(VISIBLE);
    }

    /**
     * Removes texture view from video container
     */
    void removeTextureView() {
        if (textureAttached) {
            // Every child of the video container is removed, but the textureView field keeps its
            // reference, so getTextureView and setVideoClickListener still use the removed view
            // until addTextureView creates a new one.
            videoContainer.removeAllViews();
            textureAttached = false;
        }
    }

    /**
     * Resets media view, callbacks to null
     */
    void reset() {
        // Returns to IMAGE and clears the click listeners on the main image, play button, volume
        // button and video area. The overlay label's listener, the media listeners and the surface
        // listeners are not changed.
        setMediaState(MediaState.IMAGE);
        setOnClickListener(null);
        setPlayClickListener(null);
        setVolumeClickListener(null);
        setVideoClickListener(null);
    }

    /**
     * resets progress bar and countdown text to 0
     */
    void resetProgress() {
        if (progressCircle != null) {
            progressCircle.setProgress(0);
        }
        if (countdownText != null) {
            countdownText.setText("0");
        }
    }

    /**
     * Updates progress bar and countdown text according to passed duration
     */
    void updateProgress(long currentPosition, long duration) {
        // Both values are in milliseconds, and the ring shows the share of playback still
        // remaining. For example, a position of 12500 and a duration of 30000 give 12 whole
        // seconds elapsed, a countdown of 30.0 minus 12, which is 18, and a ring value of 100
        // minus 41.67, about 58.33.
        long currentSeconds = currentPosition / 1000;
        float durationSeconds = duration / 1000f;
        int countdown = (int) (durationSeconds - currentSeconds);
        float percentage = 100 - (currentPosition / (float) duration) * 100;
        if (progressCircle != null) {
            progressCircle.setProgress(percentage);
        }
        if (countdownText != null) {
            countdownText.setText(String.valueOf(countdown));
        }
    }

    /**
     * @return texture view if possible
     */
    TextureView getTextureView() {
        return textureView;
    }

    /**
     * Sets media state
     */
    void setMediaState(@NonNull MediaState mediaState) {
        // The state is stored first, and then every layer is shown or hidden to match it.
        this.mediaState = mediaState;
        applyMediaState(this.mediaState);
    }

    /**
     * Resizes the layout to a 16:9 box that fits the measure specs
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Works out a 16:9 box that fits the specs and writes it into the layout params when it
        // differs from the last measured size. For example, an exact width of 1080 gives a height
        // of (int) 607.5, which is 607. If the height is exactly 500, which is less than 607, the
        // width becomes (int) 888.89, which is 888, and the height becomes 500.
        final int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        // These are the sizes from the previous measure pass, which are 0 before the first one.
        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();

        int resultWidth = specWidthSize;

        // With AT_MOST the width is the smaller of the spec size and the previous measured width.
        // With UNSPECIFIED the previous measured width is used as it is.
        if (specWidthMode != MeasureSpec.EXACTLY) {
            if (specWidthMode == MeasureSpec.AT_MOST) {
                resultWidth = Math.min(specWidthSize, measuredWidth);
            } else {
                resultWidth = measuredWidth;
            }
        }

        int resultHeight = (int) (resultWidth * ASPECT);

        // The height limits the box only when it is exact and smaller than the height derived from
        // the width; otherwise the derived height stands.
        if (specHeightMode == MeasureSpec.EXACTLY && specHeightSize < resultHeight) {
            resultWidth = (int) (specHeightSize * ASPECT_INV);
            resultHeight = specHeightSize;
        }

        // A tolerance of 2 px keeps rounding differences from rewriting the layout params. The new
        // size takes effect through the layout params on a later layout pass, while the super call
        // below still measures with the specs passed in.
        if ((Math.abs(resultHeight - measuredHeight) >= 2)
                || (Math.abs(resultWidth - measuredWidth) >= 2)) {
            AdClientLog.d("AdClientSDK",
                    String.format("Resetting mediaLayout size to w: %d h: %d", resultWidth, resultHeight), null);
            getLayoutParams().width = resultWidth;
            getLayoutParams().height = resultHeight;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * @return current position of media
     */
    Long getCurrentPosition() {
        // The primitive value is boxed on return, so the caller gets a Long object.
        return currentPosition.get();
    }

    /**
     * Sets current position of media
     */
    void setCurrentPosition(long currentPosition) {
        this.currentPosition.set(currentPosition);
        setDebugIdText(currentPosition);
    }

    /**
     * Sets overlay text
     */
    void setOverlayText(String string) {
        if (overlayLabel != null) {
            overlayLabel.setText(string);
        }
    }

    /**
     * Sets click listener to overlay label
     */
    void setOverlayClickListener(View.OnClickListener listener) {
        if (overlayLabel != null) {
            overlayLabel.setOnClickListener(listener);
        }
    }

    /**
     * Sets on click listener to main image view
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener listener) {
        // The listener is attached to the main image instead of this view, so only taps on the
        // image fire it. reset passes null to remove it.
        if (mainImage != null) {
            mainImage.setOnClickListener(listener);
        }
    }

    /**
     * Sets main image
     */
    void setMainImage(Drawable image) {
        // A null drawable is ignored, which leaves the previous image and its visibility as they
        // were.
        if (image != null) {
            mainImage.setImageDrawable(image);
            mainImage.setVisibility(VISIBLE);
        }
    }

    /**
     * @return main image view if possible
     */
    @Nullable
    public ImageView getMainImage() {
        return mainImage;
    }

    /**
     * Sets click listener to volume button
     */
    void setVolumeClickListener(@Nullable OnClickListener listener) {
        if (volumeButton != null) {
            volumeButton.setOnClickListener(listener);
        }
    }

    /**
     * Sets click listener to play button
     */
    void setPlayClickListener(@Nullable OnClickListener listener) {
        if (playButton != null) {
            playButton.setOnClickListener(listener);
        }
    }

    /**
     * Sets click listener to video container
     */
    void setVideoClickListener(@Nullable OnClickListener listener) {
        // The listener goes on both the TextureView, if one exists, and its container. A
        // TextureView created later by addTextureView does not get it unless this method is called
        // again.
        if (textureView != null) {
            textureView.setOnClickListener(listener);
        }
        if (videoContainer != null) {
            videoContainer.setOnClickListener(listener);
        }
    }

    /**
     * Sets volume state
     */
    void setVolumeState(@NonNull VolumeState volumeState) {
        // The new state is stored before the null check on the button, so the stored value is
        // updated even when there is no button to change.
        if (volumeState == this.volumeState) {
            return;
        }

        this.volumeState = volumeState;

        if (volumeButton == null) {
            return;
        }

        switch (this.volumeState) {
            case MUTED:
                volumeButton.setImageDrawable(mutedIcon);
                break;
            case UNMUTED:
                volumeButton.setImageDrawable(unmutedIcon);
                break;
            default:
                volumeButton.setImageDrawable(unmutedIcon);
                break;
        }
    }

    /**
     * Enum for storing volume state for unmuting or muting audio
     */
    enum VolumeState {
        MUTED, UNMUTED
    }

    /**
     * Enum for storing media state
     */
    enum MediaState {
        IMAGE, NETWORK, PLAYING, LOADING, BUFFERING, PAUSED, FINISHED
    }

    /**
     * Applies media to view
     */
    private void applyMediaState(MediaState mediaState) {
        // Every case sets all nine layers, so the result does not depend on the previous state.
        // IMAGE and NETWORK hide the whole overlay container, and with it all of its controls.
        switch (mediaState) {
            case IMAGE:
                setMainImageVisibility(VISIBLE);
                setVideoContainerVisibility(INVISIBLE);
                setProgressVisibility(INVISIBLE);
                setVolumeVisibility(INVISIBLE);
                setCircleVisibility(INVISIBLE);
                setPlayVisibility(INVISIBLE);
                setOverlayLabelVisibility(INVISIBLE);
                setOverlayContainerVisibility(INVISIBLE);
                setThirdPartyVisibility(INVISIBLE);
                break;
            case NETWORK:
                setMainImageVisibility(INVISIBLE);
                setVideoContainerVisibility(INVISIBLE);
                setProgressVisibility(INVISIBLE);
                setVolumeVisibility(INVISIBLE);
                setCircleVisibility(INVISIBLE);
                setPlayVisibility(INVISIBLE);
                setOverlayLabelVisibility(INVISIBLE);
                setOverlayContainerVisibility(INVISIBLE);
                setThirdPartyVisibility(VISIBLE);
                break;
            case LOADING:
                setMainImageVisibility(VISIBLE);
                setVideoContainerVisibility(VISIBLE);
                setProgressVisibility(VISIBLE);
                setVolumeVisibility(INVISIBLE);
                setCircleVisibility(INVISIBLE);
                setPlayVisibility(INVISIBLE);
                setOverlayLabelVisibility(INVISIBLE);
                setOverlayContainerVisibility(VISIBLE);
                setThirdPartyVisibility(INVISIBLE);
                break;
            case BUFFERING:
                setMainImageVisibility(VISIBLE);
                setVideoContainerVisibility(VISIBLE);
                setProgressVisibility(INVISIBLE);
                setVolumeVisibility(VISIBLE);
                setCircleVisibility(VISIBLE);
                setPlayVisibility(INVISIBLE);
                setOverlayLabelVisibility(INVISIBLE);
                setOverlayContainerVisibility(VISIBLE);
                setThirdPartyVisibility(INVISIBLE);
            case PLAYING:
                setMainImageVisibility(VISIBLE);
                setVideoContainerVisibility(VISIBLE);
                setProgressVisibility(INVISIBLE);
                setVolumeVisibility(VISIBLE);
                setCircleVisibility(VISIBLE);
                setPlayVisibility(INVISIBLE);
                setOverlayLabelVisibility(INVISIBLE);
                setOverlayContainerVisibility(VISIBLE);
                setThirdPartyVisibility(INVISIBLE);
                break;
            case PAUSED:
                setMainImageVisibility(VISIBLE);
                setVideoContainerVisibility(VISIBLE);
                setProgressVisibility(INVISIBLE);
                setVolumeVisibility(INVISIBLE);
                setCircleVisibility(INVISIBLE);
                setPlayVisibility(VISIBLE);
                setOverlayLabelVisibility(INVISIBLE);
                setOverlayContainerVisibility(VISIBLE);
                setThirdPartyVisibility(INVISIBLE);
                break;
            case FINISHED:
                setMainImageVisibility(VISIBLE);
                setVideoContainerVisibility(INVISIBLE);
                setProgressVisibility(INVISIBLE);
                setVolumeVisibility(INVISIBLE);
                setCircleVisibility(INVISIBLE);
                setPlayVisibility(VISIBLE);
                setOverlayLabelVisibility(VISIBLE);
                setOverlayContainerVisibility(VISIBLE);
                setThirdPartyVisibility(INVISIBLE);
                break;
            default:
                break;
        }

        // In debug configuration the VS line shows every state, while the PS line is written here
        // only for IMAGE and NETWORK.
        if (Configuration.isDebug()) {
            if (debugPsText != null
                    && (mediaState == MediaState.IMAGE
                    || mediaState == MediaState.NETWORK)) {
                debugPsText.setText("PS: " + mediaState.name());
            }
            if (debugVsText != null) {
                debugVsText.setText("VS: " + mediaState.name());
            }
        }
    }

    /**
     * Sets visibility to video container
     */
    private void setVideoContainerVisibility(int visibility) {
        if (videoContainer != null) {
            videoContainer.setVisibility(visibility);
        }
    }

    /**
     * Sets visibility to overlay container
     */
    private void setOverlayContainerVisibility(int visibility) {
        if (overlayContainer != null) {
            overlayContainer.setVisibility(visibility);
        }
    }

    /**
     * Sets visibility to main image
     */
    private void setMainImageVisibility(int visibility) {
        if (mainImage != null) {
            mainImage.setVisibility(visibility);
        }
    }

    /**
     * Sets visibility to loading progress
     */
    private void setProgressVisibility(int visibility) {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(visibility);
        }
    }

    /**
     * Sets visibility to volume button
     */
    private void setVolumeVisibility(int visibility) {
        if (volumeButton != null) {
            volumeButton.setVisibility(visibility);
        }
    }

    /**
     * Sets visibility to countdown circle
     */
    private void setCircleVisibility(int visibility) {
        if (circleContainer != null) {
            circleContainer.setVisibility(visibility);
        }
    }

    /**
     * Sets visibility to play button
     */
    private void setPlayVisibility(int visibility) {
        if (playButton != null) {
            playButton.setVisibility(visibility);
        }
    }

    /**
     * Sets visibility to overlay label
     */
    private void setOverlayLabelVisibility(int visibility) {
        if (overlayLabel != null) {
            overlayLabel.setVisibility(visibility);
        }
    }

    /**
     * Sets visibility to third party view
     */
    void setThirdPartyVisibility(int visibility) {
        // Unlike the other visibility setters this one is package-visible, so other classes can
        // change the third-party layer without a state change.
        if (thirdPartyContainer != null) {
            thirdPartyContainer.setVisibility(visibility);
        }
    }

    /**
     * Sets up media view for third party view
     */
    public void setUpThirdPartyMediaView(View view) {
        // A non-null view replaces whatever the container held and switches to NETWORK. A null
        // view switches to IMAGE but leaves any earlier thirdPartyView in place, so
        // hasThirdPartyView can still return true.
        if (view != null) {
            this.thirdPartyView = view;
            thirdPartyContainer.removeAllViews();
            thirdPartyContainer.addView(view);
            setMediaState(MediaState.NETWORK);
        } else {
            setMediaState(MediaState.IMAGE);
        }
    }

    /**
     * @return third party view
     */
    public View getThirdPartyView() {
        return this.thirdPartyView;
    }

    /**
     * @return true if there is third party view
     */
    public boolean hasThirdPartyView() {
        return this.thirdPartyView != null;
    }

    /**
     * Releases and removes third party view
     */
    public void releaseThirdPartyView() {
        // The container is hidden, the view is destroyed if it implements Destroyable, and then it
        // is removed. The final setMediaState sets the container to INVISIBLE, which replaces the
        // GONE set here.
        thirdPartyContainer.setVisibility(GONE);

        if (thirdPartyView != null) {
            if (thirdPartyView instanceof Destroyable) {
                ((Destroyable) thirdPartyView).destroy();
            }
        }

        if (thirdPartyContainer.getChildCount() > 0) {
            thirdPartyContainer.removeAllViews();
        }

        this.thirdPartyView = null;
        setMediaState(MediaState.IMAGE);
    }

    /**
     * Interface for media visibility callback
     */
    interface ViewabilityListener {
        /**
         * Invoked when view is visible
         */
        void onMediaVisible(AdClientMediaView view);

        /**
         * Invoked when view is hidden
         */
        void onMediaHidden(AdClientMediaView view);
    }

    /**
     * Classed used for internal shadow drawable
     */
    private static class RoundedShadowDrawable extends Drawable {
        /**
         * A single RectF is kept and refilled on each draw, so drawing allocates no new rectangle.
         */
        @NonNull
        private final RectF intrinsicBounds;
        @NonNull
        private final Paint paint;
        final int cornerRadius;

        RoundedShadowDrawable(@NonNull final Context context) {
            this(context, new RectF(), new Paint());
        }

        RoundedShadowDrawable(@NonNull final Context context,
                              @NonNull final RectF intrinsicBounds,
                              @NonNull final Paint paint) {
            this.intrinsicBounds = intrinsicBounds;
            this.paint = paint;

            // Half-transparent black, with an alpha of 128 out of 255, is the shadow behind the
            // spinner, the volume button, the countdown badge and the debug panel.
            this.paint.setColor(Color.BLACK);
            this.paint.setAlpha(128);
            this.paint.setAntiAlias(true);

            // A corner radius of 5 dp, converted to pixels once, is used for both axes of the
            // rounded rectangle.
            this.cornerRadius = DimensionUtils.dpToPx(5, context);
        }

        @Override
        public void draw(@NonNull final Canvas canvas) {
            // The bounds are copied on every draw because the view can resize this drawable
            // between frames.
            intrinsicBounds.set(getBounds());
            canvas.drawRoundRect(intrinsicBounds, cornerRadius, cornerRadius, paint);
        }

        /**
         * The requested alpha is ignored, so the paint always keeps the alpha of 128 set in the
         * constructor.
         */
        @Override
        public void setAlpha(final int alpha) {
            //empty body
        }

        @Override
        public void setColorFilter(final ColorFilter colorFilter) {
            //empty body
        }

        @Override
        public int getOpacity() {
            // UNKNOWN makes no claim about transparency, although the fill is in fact half
            // transparent.
            return PixelFormat.UNKNOWN;
        }
    }

    /**
     * Class used for internal "rounded rect" drawable
     */
    private static class OutlinedRoundRectDrawable extends Drawable {
        /**
         * Draws a half-transparent black rounded rectangle and then a white outline over the same
         * shape, as the background of the overlay label.
         */
        final int cornerRadius;
        @NonNull
        private final Paint fillPaint;
        private final Paint strokePaint;
        private RectF bounds;

        OutlinedRoundRectDrawable(final Context context) {
            bounds = new RectF();

            cornerRadius = DimensionUtils.dpToPx(5, context);

            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.BLACK);
            fillPaint.setAlpha(128);
            fillPaint.setAntiAlias(true);

            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            // A stroke is centred on the outline, so about half of this 6 dp width falls outside
            // the drawable's bounds.
            strokePaint.setStrokeWidth(DimensionUtils.dpToPxFloat(6, context));
            strokePaint.setColor(Color.WHITE);
            strokePaint.setAntiAlias(true);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            bounds.set(getBounds());
            // The fill is drawn first so that the white outline stays on top of it.
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);
        }

        /**
         * The requested alpha is ignored, so both paints keep the colours and alpha set in the
         * constructor.
         */
        @Override
        public void setAlpha(@IntRange(from = 0L, to = 255L) int alpha) {
            //need override
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            //need override
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }
}
