package app.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solbedex.burstcamera.MainActivity;
import com.solbedex.burstcamera.R;

import com.solbedex.burstcamera.PreferenceKeys;
import com.solbedex.burstcamera.UI.PopupScene;
import com.solbedex.burstcamera.Preview.CameraPreview;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Apart from the two popup panels and the ISO button list, no view is kept between calls; each
 * method looks its views up again by id, so it always acts on whatever state the layout has at
 * that moment.
 */
public class CameraUiManager {
    private final MainActivity mainActivity;

    private boolean pendingFlag = false;    // Unused
    /**
     * Placement last read by relayout; it holds UIPLACEMENT_RIGHT only until the first relayout
     * replaces it with the stored preference.
     */
    private UiPlacement uiPlacement = UiPlacement.UIPLACEMENT_RIGHT;
    /**
     * Last device angle accepted by onOrientationChanged, always 0, 90, 180 or 270 and starting at
     * 0; relayout combines it with the display rotation to get buttonRotation.
     */
    private int orientation;
    /**
     * True only while onOrientationChanged runs refreshLayout; rotateView reads it to choose
     * between an animated turn and an immediate snap to the target angle.
     */
    public boolean animatingRotation;
    private View anchorView = null;
    /**
     * ButtonPanel shown in popup_container; created lazily by showPopupContainer and set back to
     * null by destroyPopup, so the next open builds a new one.
     */
    private ButtonPanel popupPanel;
    /**
     * PopupScene shown in a scene container; created with the requested type by showSettingsPopup
     * and set back to null by destroySceneOverlay, which every hideSceneOverlay run reaches, so a
     * reopen builds one for the new type.
     */
    private PopupScene optionsPanel;
    /**
     * The overlay flags are volatile, so a write from one thread is seen by the next read on any
     * other, including code posted through runOnUiThread.
     */
    private volatile boolean popupVisible;
    private volatile boolean sceneOverlayShown;
    private volatile boolean expBracketShown;
    /**
     * Copied from the preview on every relayout call.
     */
    public volatile int cameraId;
    private boolean enabledFlag = true;     // Unused
    /**
     * Set by setBarVisibility, sideBarVisible for the tablet style and centerBarVisible otherwise;
     * refreshOverlayVisibility combines the two to pick each control's visibility.
     */
    private boolean centerBarVisible = true;
    private boolean sideBarVisible = true;
    /**
     * Written by setUiHidden on the calling thread before its view work is posted, so isUiHidden
     * reports the new value at once.
     */
    private boolean uiHidden;
    /**
     * Whether each volume key is currently held; set in onKeyDown and cleared in onKeyUp. Both
     * true means the two keys are pressed together, which the volume_focus mode treats as a
     * shutter press.
     */
    private boolean volumeUpPressed;
    private boolean volumeDownPressed;
    /**
     * Navigation bar height in pixels from getNavbarHeight, refreshed by each relayout and used as
     * left padding by updateNavbarPadding; it is 0 until the first relayout.
     */
    int navbarHeight;
    Animation slideUpAnim;
    Animation slideDownAnim;
    private int stateIndex = 0;
    private int pendingCount = 0;
    /**
     * Display density used to turn histogram margins from dp into pixels; relayout sets it before
     * it rotates histogram_layout.
     */
    private float density;
    /**
     * Angle in degrees (0, 90, 180 or 270) that the controls are turned to, computed in relayout
     * and handed to the preview and to each new set of ISO buttons.
     */
    public int buttonRotation;
    private boolean unusedFlagV = false;
    private boolean unusedFlagW = false;
    private int unusedCounter = 0;
    private boolean unusedFlagY = false;
    private final int darkRed = Color.rgb(183, 28, 28);
    private final int brightRed = Color.rgb(244, 67, 54);
    /**
     * Cleared at the start of every refreshIsoButtons run, then handed to
     * ButtonPanel.createButtons for the new ISO list.
     */
    private final Map<String, View> viewCache = new Hashtable<>();
    /**
     * Buttons returned by the last createButtons call; updateIsoSelection walks this list, so it
     * needs refreshIsoButtons to have run first.
     */
    private List<View> isoButtons;
    /**
     * Fallback button for updateIsoSelection: 1, the minimum-ISO button right after auto, when the
     * preview reports an ISO range, and -1, meaning no fallback, for a discrete ISO list.
     */
    private int selectedIsoIndex = -1;

    /**
     * Loads the slide animations and styles the fixed controls immediately, so the activity's
     * layout must already hold every id used here; a missing id gives null and the cast call
     * throws.
     */
    public CameraUiManager(MainActivity activity) {
        this.mainActivity = activity;

        slideDownAnim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_down);
        slideUpAnim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_up);

        // Initialise seek bar color
        tintSeekBars();

        // Initialise button backgrounds
        clearImageBackground(R.id.gallery);
        styleButtonBackground(R.id.settings);
        styleButtonBackground(R.id.popup);
        styleButtonBackground(R.id.current_scene_mode);
        styleButtonBackground(R.id.audio_control);
        styleButtonBackground(R.id.trash);
        styleButtonBackground(R.id.share);

    }

    /**
     * Gives an image button a grey backdrop with alpha 63 out of 255, about a quarter opaque.
     */
    private void styleButtonBackground(int id) {
        ((ImageButton) mainActivity.findViewById(id)).setBackgroundColor(Color.argb(63, 63, 63, 63));
    }

    /**
     * Used only for the gallery thumbnail, which gets a fully transparent backdrop instead of the
     * grey one.
     */
    private void clearImageBackground(int id) {
        ((ImageView) mainActivity.findViewById(id)).setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * The zoom, exposure and ISO bars share the same two ColorStateList objects: a near-white
     * progress tint and a pure white thumb.
     */
    private void tintSeekBars() {
        ColorStateList progressTint = ColorStateList.valueOf(Color.argb(255, 240, 240, 240));
        ColorStateList thumbTint = ColorStateList.valueOf(Color.argb(255, 255, 255, 255));

        // v Initialise zoom seekbar colors
        SeekBar zoomSeekBar = (SeekBar) mainActivity.findViewById(R.id.zoom_seekbar);
        zoomSeekBar.setProgressTintList(progressTint);
        zoomSeekBar.setThumbTintList(thumbTint);

        // v Initialise exposure seek bar colors
        SeekBar exposureSeekBar = (SeekBar) mainActivity.findViewById(R.id.exposure_seekbar);
        exposureSeekBar.setProgressTintList(progressTint);
        exposureSeekBar.setThumbTintList(thumbTint);

        // v Initialise ISO seek bar colors
        SeekBar isoSeekBar = (SeekBar) mainActivity.findViewById(R.id.iso_seekbar);
        isoSeekBar.setProgressTintList(progressTint);
        isoSeekBar.setThumbTintList(thumbTint);
    }

    /**
     * Turns a view to an absolute angle. When animatingRotation is false the view is first set
     * straight to the target, so the delta below comes out as 0 and the animation moves nothing;
     * when it is true the view keeps its current angle and animates over 100 ms by the short way
     * round.
     */
    private void rotateView(View view, float rotation) {
        if (!animatingRotation) {
            view.setRotation(rotation);
        }

        // Folds the difference into roughly -181..181 so the turn takes the short way: a view at
        // 270 with a target of 0 gives -270, which becomes 90.
        float rotationDelta = rotation - view.getRotation();
        if (rotationDelta > 181)
            rotationDelta -= 360;
        else if (rotationDelta < -181)
            rotationDelta += 360;

        // rotationBy adds to the view's current rotation, which is why the delta and not the
        // target angle is passed.
        view.animate().rotationBy(rotationDelta).setDuration(100)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
        // histogram_layout also gets new margins in dp scaled by density. A turn of 90 or more
        // uses the 85/10 pair; anything smaller, including the 0 delta of a non-animated call,
        // uses 54/4.
        if (view.getId() == R.id.histogram_layout) {
            RelativeLayout.LayoutParams layout =
                    (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (rotationDelta >= 90f) {
                layout.setMargins((int) (85 * density), 0, 0, (int) (10 * density));

            } else {
                layout.setMargins((int) (54 * density), 0, 0, (int) (4 * density));
            }
            view.setLayoutParams(layout);
            Log.d("MainUI", "rotate by " + rotationDelta);
        }
    }

    /**
     * Like rotateView but it always animates, ignoring animatingRotation, and turns a further 90
     * degrees backward. With the view at 0 and a target of 90, rotateBy is 90 - 90 = 0 and the
     * view stays put; a target of 0 gives -90. Repeated calls settle: once the view sits at target
     * - 90, the next call computes 90 - 90 = 0.
     */
    private void rotateViewSideways(View view, float rotationAngle) {
        float rotateBy = rotationAngle - view.getRotation();
        if (rotateBy > 181)
            rotateBy -= 360;
        else if (rotateBy < -181)
            rotateBy += 360;
        // The extra -90 is taken after folding, so the result can reach about -271; rotationBy
        // accepts any value.
        rotateBy -= 90;
        Log.d("rotate_by", " " + rotateBy);

        view.animate().rotationBy(rotateBy).setDuration(100)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();

        if (view.getId() == R.id.histogram_layout) {
            RelativeLayout.LayoutParams layout =
                    (RelativeLayout.LayoutParams) view.getLayoutParams();
            // Here a turn of 90 or more sets a bottom margin of -30 dp, against 10 dp in
            // rotateView.
            if (rotateBy >= 90f) {
                layout.setMargins((int) (85 * density), 0, 0, (int) (-30 * density));

            } else {
                layout.setMargins((int) (54 * density), 0, 0, (int) (4 * density));
            }
            view.setLayoutParams(layout);
            Log.d("MainUI", "rotate by " + rotateBy);
        }
    }

    /**
     * Maps the stored placement string to the enum. The preference default is ui_top, while
     * ui_right and any unrecognised string both give UIPLACEMENT_RIGHT.
     */
    private UiPlacement readUiPlacement() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        String ui_placement_pref = sp.getString("preference_ui_placement", "ui_top");
        UiPlacement uiPlacement;
        switch (ui_placement_pref) {
            case "ui_left":
                uiPlacement = UiPlacement.UIPLACEMENT_LEFT;
                break;
            case "ui_top":
                uiPlacement = UiPlacement.UIPLACEMENT_TOP;
                break;
            case "ui_right":
            default:
                uiPlacement = UiPlacement.UIPLACEMENT_RIGHT;
                break;
        }
        return uiPlacement;
    }

    /**
     * The dimen is looked up by name in the android package rather than through a compiled id, so
     * the result depends on the device's framework resources.
     */
    private int getNavbarHeight(Context ctx, int orientation) {
        Resources resources = ctx.getResources();
        // Portrait reads the portrait dimen; any other value reads the landscape one. If the
        // platform has no such dimen, getIdentifier returns 0 and the height is 0.
        String dimen = (orientation == Configuration.ORIENTATION_PORTRAIT) ? "navigation_bar_height" : "navigation_bar_height_landscape";
        int id = resources.getIdentifier(dimen, "dimen", "android");
        int result = 0;
        if (id > 0) {
            result = resources.getDimensionPixelSize(id);
        }
        return result;
    }

    /**
     * Re-derives the control angle and layout from display rotation, device orientation and the
     * placement preference. With update_ui_button_list false it does the whole job: re-anchors
     * gui_anchor, turns every control, refreshes the white balance and ISO readouts, resizes the
     * manual seekbars and updates the shutter button. With true it only recomputes buttonRotation,
     * navbarHeight and cameraId and passes the angle to the preview.
     */
    private void relayout(boolean update_ui_button_list) {
        MainActivity.ScreenOrientation screenOrientation = mainActivity.getScreenOrientation();
        // REVERSE_LANDSCAPE swaps every rule for its opposite further down; any other non-portrait
        // value is treated as plain landscape.
        boolean portrait = (screenOrientation == MainActivity.ScreenOrientation.PORTRAIT);
        boolean reverse = (screenOrientation == MainActivity.ScreenOrientation.REVERSE_LANDSCAPE);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        // The placement is re-read on every call, so a changed preference takes effect on the next
        // relayout.
        uiPlacement = readUiPlacement();

        // The display rotation constant becomes degrees; an unexpected value leaves degrees at 0.
        int rotation = mainActivity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Combines device and display angles into the angle the controls are turned to. Java's %
        // keeps the sign, which the outer 360 - ... % 360 absorbs: orientation 0 with degrees 0
        // gives (0 - 90) % 360 = -90, then 450 % 360 = 90; orientation 0 with degrees 90 gives 0;
        // orientation 180 with degrees 0 gives 90, then 270.
        int temp_orientation = (360 - (orientation + degrees - 90) % 360 ) % 360;
        buttonRotation = temp_orientation;
        // The preview receives the same angle as the buttons.
        mainActivity.getPreview().setUiRotation(buttonRotation);

        // Layout rules as seen in landscape; in portrait they are rotated by 90 degrees
        int left_of = portrait ? RelativeLayout.ABOVE : RelativeLayout.LEFT_OF;
        int right_of = portrait ? RelativeLayout.BELOW : RelativeLayout.RIGHT_OF;
        int above = portrait ? RelativeLayout.RIGHT_OF : RelativeLayout.ABOVE;
        int below = portrait ? RelativeLayout.LEFT_OF : RelativeLayout.BELOW;
        int align_parent_left = portrait ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_LEFT;
        int align_parent_right = portrait ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_RIGHT;
        int align_parent_top = portrait ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_TOP;
        int align_parent_bottom = portrait ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_BOTTOM;

        // In reverse landscape each rule is exchanged with its opposite: above with below, left_of
        // with right_of, and the parent edges in top/bottom and left/right pairs.
        if (reverse) {
            int older_below = below;
            below = above;
            above = older_below;

            int older_right_of = right_of;
            right_of = left_of;
            left_of = older_right_of;

            int older_align_parent_bottom = align_parent_bottom;
            align_parent_bottom = align_parent_top;
            align_parent_top = older_align_parent_bottom;

            int older_align_parent_right = align_parent_right;
            align_parent_right = align_parent_left;
            align_parent_left = older_align_parent_right;
        }

        // Anchor edges per placement. LEFT keeps left and right but swaps top and bottom; TOP
        // turns the parent edges a quarter turn and also rotates the four sibling rules; RIGHT and
        // anything else use the rules unchanged.
        int anchor_left, anchor_right, anchor_top, anchor_bottom;
        if (uiPlacement == UiPlacement.UIPLACEMENT_LEFT) {
            anchor_left = align_parent_left;
            anchor_top = align_parent_bottom;
            anchor_bottom = align_parent_top;
            anchor_right = align_parent_right;
        }
        else if (uiPlacement == UiPlacement.UIPLACEMENT_TOP) {
            anchor_left = align_parent_bottom;
            anchor_top = align_parent_left;
            anchor_bottom = align_parent_right;
            anchor_right = align_parent_top;

            // Four-way rotation of the sibling rules: old above becomes right_of, old left_of
            // becomes above, old below becomes left_of, and old right_of becomes below.
            int older_right_of = right_of;
            right_of = above;
            above = left_of;
            left_of = below;
            below = older_right_of;
        }
        else {
            anchor_left = align_parent_left;
            anchor_top = align_parent_top;
            anchor_bottom = align_parent_bottom;
            anchor_right = align_parent_right;
        }

        Point display_size = new Point();
        mainActivity.getWindowManager().getDefaultDisplay().getSize(display_size);
        int min_size = Math.min(display_size.x, display_size.y);

        // scale is the density factor used further down to turn the manual seekbar sizes from dp
        // into pixels.
        float scale = mainActivity.getResources().getDisplayMetrics().density;
        // The configuration orientation, not the display rotation, picks between the portrait and
        // landscape dimen.
        navbarHeight = getNavbarHeight(mainActivity, mainActivity.getResources().getConfiguration().orientation);
        Log.d("NAVBAR HEIGHT = ", String.valueOf(navbarHeight));

        cameraId = mainActivity.getPreview().getCameraId();

        if (!update_ui_button_list) {
            anchorView = null;

            View anchor = mainActivity.findViewById(R.id.gui_anchor);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
            // addRule with 0 removes a verb. All eight verbs are
            // written each time, so rules left from an earlier orientation or placement can't
            // combine with the new ones. The anchor ends up pinned only to anchor_right and
            // anchor_top.
            layoutParams.addRule(anchor_left, 0);
            layoutParams.addRule(anchor_right, RelativeLayout.TRUE);
            layoutParams.addRule(anchor_top, RelativeLayout.TRUE);
            layoutParams.addRule(anchor_bottom, 0);
            layoutParams.addRule(above, 0);
            layoutParams.addRule(below, 0);
            layoutParams.addRule(left_of, 0);
            layoutParams.addRule(right_of, 0);
            anchor.setLayoutParams(layoutParams);

            // Every control is turned individually to temp_orientation; the popup, scene and
            // exit-dialog containers and the trash and share buttons use the sideways variant with
            // its extra -90.
            rotateView(anchor, temp_orientation);
            rotateView(mainActivity.findViewById(R.id.gallery), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.settings), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.popup), temp_orientation);
            rotateViewSideways(mainActivity.findViewById(R.id.popup_scene_container), temp_orientation);
            rotateViewSideways(mainActivity.findViewById(R.id.popup_container), temp_orientation);
            rotateViewSideways(mainActivity.findViewById(R.id.popup_exit_dialog), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.switch_camera_layout), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.current_flash), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.ic_photo_mode), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.audio_control), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.txt_focus_auto), temp_orientation);

            // density must be set here, before histogram_layout is turned further down, because
            // rotateView uses it for that view's margins.
            density = mainActivity.getResources().getDisplayMetrics().density;
            rotateView(mainActivity.findViewById(R.id.ic_photo_mode_layout), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.exposure_button), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.current_focus_button), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.current_wb), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.current_scene_mode), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.current_filter), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.set_timer_layout), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.show_grid), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.jpeg_raw_button), temp_orientation);
            rotateViewSideways(mainActivity.findViewById(R.id.trash), temp_orientation);
            rotateViewSideways(mainActivity.findViewById(R.id.share), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.take_photo), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.switch_video), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.pause_video), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.take_photo_when_video_recording), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.manual_focus), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.histogram_layout), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.txt_wb_seekbar), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.txt_wb_seekbar_auto), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.ic_shutter_seekbar), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.txt_current_iso_seekbar), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.txt_iso_seekbar_auto), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.exposure_lock_button), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.txt_exp), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.txt_exp_manual), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.ic_audio_disabled), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.ic_face_detection), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.ic_gps_location), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.memory_left_info), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.current_res_info), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.current_aperture_info), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.current_auto_exp_info), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.current_iso_info), temp_orientation);
            rotateView(mainActivity.findViewById(R.id.txt_current_shutter_info), temp_orientation);
            // The white balance text is written only when the preview supports white balance;
            // otherwise the view keeps whatever text it had.
            TextView currWbView = mainActivity.findViewById(R.id.txt_current_wb);
            if (mainActivity.getPreview().supportsWhiteBalance()) {
                String wb = mainActivity.getApplicationInterface().getWhiteBalance();
                int wbTemperature = mainActivity.getApplicationInterface().getWhiteBalanceTemperature();
                Log.d("WB Value :", wb);

                // In manual white balance mode the colour temperature is shown instead
                if (mainActivity.getPreview().supportsManualControls() && wb.equals("manual")) {
                    // A manual temperature of 5000 is shown as 5000k.
                    wb = String.valueOf(wbTemperature) + "k";
                }
                currWbView.setText(wb);
            }

            TextView currAutoExpView = mainActivity.findViewById(R.id.current_auto_exp_info);
            TextView currISOView = mainActivity.findViewById(R.id.current_iso_info);
            TextView currShutterView = mainActivity.findViewById(R.id.txt_current_shutter_info);
            // Any stored ISO other than auto counts as manual exposure: the ISO and shutter
            // readouts take the accent colour and the auto-exposure readout drops to half alpha,
            // while auto restores white text and full alpha. Without manual control support none
            // of the three changes.
            String iso = sp.getString("preference_iso", "auto");

            if (mainActivity.getPreview().supportsManualControls()) {
                if (!iso.equals("auto")) {
                    currISOView.setTextColor(mainActivity.getResources().getColor(R.color.colorAccent));
                    currShutterView.setTextColor(mainActivity.getResources().getColor(R.color.colorAccent));
                    currAutoExpView.setAlpha(0.5f);
                } else {
                    currISOView.setTextColor(mainActivity.getResources().getColor(R.color.white));
                    currShutterView.setTextColor(mainActivity.getResources().getColor(R.color.white));
                    currAutoExpView.setAlpha(1f);
                }
            }
        }

        // The manual seekbars are 300 dp long when the controls sit at 0 or 180 and 200 dp when
        // turned sideways, 50 dp tall, converted with +0.5 rounding: at scale 2.0, 300 dp gives
        // 600.5, cast down to 600 px.
        if (!update_ui_button_list) {
            int manual_seekbar_width, manual_seekbar_height;
            if (temp_orientation == 0 || temp_orientation == 180)
                manual_seekbar_width = 300;
            else
                manual_seekbar_width = 200;
            manual_seekbar_height = 50;

            manual_seekbar_width = (int) (manual_seekbar_width * scale + 0.5f);
            manual_seekbar_height = (int) (manual_seekbar_height * scale + 0.5f);

            View exp_brk_container = mainActivity.findViewById(R.id.exp_brk_container);
            // The bracket container is turned sideways, its translation reset, then shifted along
            // X by a tenth of the seekbar height at 90 or 270, e.g. 10 px when the height is 100
            // px.
            rotateViewSideways(exp_brk_container, temp_orientation);
            exp_brk_container.setTranslationX(0.0f);
            exp_brk_container.setTranslationY(0.0f);
            if (temp_orientation == 90 || temp_orientation == 270) {
                exp_brk_container.setTranslationX(0.1f * manual_seekbar_height);
            }

            // All three manual bars get the same width and height.
            View exp_seekbar = mainActivity.findViewById(R.id.exposure_seekbar2);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) exp_seekbar.getLayoutParams();
            layoutParams.width = manual_seekbar_width;
            layoutParams.height = manual_seekbar_height;
            exp_seekbar.setLayoutParams(layoutParams);

            View iso_seekbar = mainActivity.findViewById(R.id.iso_seekbar);
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) iso_seekbar.getLayoutParams();
            layoutParams2.width = manual_seekbar_width;
            layoutParams2.height = manual_seekbar_height;
            iso_seekbar.setLayoutParams(layoutParams2);

            View exposure_time_seekbar = mainActivity.findViewById(R.id.exposure_time_seekbar);
            RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) exposure_time_seekbar.getLayoutParams();
            layoutParams3.width = manual_seekbar_width;
            layoutParams3.height = manual_seekbar_height;
            exposure_time_seekbar.setLayoutParams(layoutParams3);
        }

        if (!update_ui_button_list) {
            // The shutter button is refreshed last on a full relayout, which through
            // updateShutterButton also updates the video speed icon and bracket layout.
            updateShutterButton();
        }
    }

    public boolean isExpBracketShown() {
        return this.expBracketShown;
    }

    public boolean isSceneOverlayShown() {
        return this.sceneOverlayShown;
    }

    public void hideCenterBar() {
        View centerBar = mainActivity.findViewById(R.id.center_bar);
        centerBar.setVisibility(View.GONE);
    }

    public void hideTopBar() {
        View topBar = mainActivity.findViewById(R.id.top_bar);
        topBar.setVisibility(View.GONE);
    }

    /**
     * Hides the seekbar row together with the info and center bars; showSeekbarLayouts makes the
     * same three visible again.
     */
    public void hideSeekbarLayouts() {
        View seekbarLayout = mainActivity.findViewById(R.id.seekbar_layout);
        View infoBar = mainActivity.findViewById(R.id.info_bar);
        View centerBar = mainActivity.findViewById(R.id.center_bar);

        seekbarLayout.setVisibility(View.GONE);
        infoBar.setVisibility(View.GONE);
        centerBar.setVisibility(View.GONE);
    }

    /**
     * Chooses the capture-mode icon from preference_capture_mode; single mode and any unlisted
     * value keep the plain-photo icon set first.
     */
    public void updateExpBracketIcon() {
        ImageView exposureBracketIcon = (ImageView) mainActivity.findViewById(R.id.exp_bracket_button);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        String modePhoto = sp.getString("preference_capture_mode", "photo_mode_single");
        int iconId = R.drawable.ic_crop_original_black_24dp;

        switch (modePhoto) {
            case "photo_mode_hdr" :
                iconId = R.drawable.ic_hdr_mode193;
                break;
            case "photo_mode_x_hdr" :
                iconId = R.drawable.ic_baseline_hdr_strong_24;
                break;
            case "photo_mode_x_night" :
                iconId = R.drawable.ic_baseline_bedtime_white_48;
                break;
            case "photo_mode_x_beauty" :
                iconId = R.drawable.face_beautify_48;
                break;
            case "photo_mode_x_bokeh" :
                iconId = R.drawable.ic_baseline_lens_blur_24;
                break;
            case "photo_mode_burst" :
                iconId = R.drawable.ic_burst_squared_24dp;
                break;
            case "photo_mode_dro" :
                iconId = R.drawable.ic_dro_mode192;
                break;
            case "photo_mode_x_auto" :
                iconId = R.drawable.ic_motion_photos_auto_48;
                break;
            case "photo_mode_bracketing" :
                iconId = R.drawable.brk_icon92;
                break;
            case "photo_mode_interval" :
                iconId = R.drawable.ic_interval92;
                break;
            case "photo_mode_single":
            default:
                break;
        }

        exposureBracketIcon.setImageResource(iconId);
    }

    /**
     * Stores single capture mode and 0.8 as a float exposure time; apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    public void resetCaptureDefaults() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        SharedPreferences.Editor editor = sp.edit();

        // Restore the default capture mode and exposure time
        editor.putString("preference_capture_mode", "photo_mode_single");
        editor.putFloat("preference_exposure_time", 0.8F);
        editor.apply();
    }

    /**
     * The filter button is hidden when the preview reports no colour effects; this method itself
     * never makes it visible again.
     */
    public void updateFilterIcon() {
        ImageView filterIcon = (ImageView) mainActivity.findViewById(R.id.current_filter);
        if (mainActivity.getPreview().getSupportedColorEffects() != null) {
            filterIcon.setImageResource(R.drawable.filter_icon);
        } else {
            filterIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the preview's flash value to an icon; the frontscreen variants share the auto and on
     * icons, and null or any unlisted value falls back to the auto icon.
     */
    public void updateFlashIcon() {
        ImageView flashButton = (ImageView) mainActivity.findViewById(R.id.current_flash);
        String flash_value = mainActivity.getPreview().getCurrentFlashValue();
        if (flash_value != null && flash_value.equals("flash_off")) {
            flashButton.setImageResource(R.drawable.flash_off);
        } else if (flash_value != null && flash_value.equals("flash_torch")) {
            flashButton.setImageResource(R.drawable.flash_torch);
        } else if (flash_value != null && (flash_value.equals("flash_auto") || flash_value.equals("flash_frontscreen_auto"))) {
            flashButton.setImageResource(R.drawable.flash_auto);
        } else if (flash_value != null && (flash_value.equals("flash_on") || flash_value.equals("flash_frontscreen_on"))) {
            flashButton.setImageResource(R.drawable.flash_on);
        } else if (flash_value != null && flash_value.equals("flash_red_eye")) {
            flashButton.setImageResource(R.drawable.flash_red_eye);
        } else {
            flashButton.setImageResource(R.drawable.flash_auto);
        }
    }

    /**
     * Writes into selected_focus: locked uses the lock icon, manual2 the manual icon, and null or
     * any unlisted value shows the auto icon.
     */
    public void updateFocusIcon() {
        ImageView focusButton = (ImageView) mainActivity.findViewById(R.id.selected_focus);
        String focus_value = mainActivity.getPreview().getCurrentFocusValue();
        if (focus_value != null && focus_value.equals("focus_mode_auto"))
            focusButton.setImageResource(R.drawable.focus_mode_auto);
        else if (focus_value != null && focus_value.equals("focus_mode_infinity"))
            focusButton.setImageResource(R.drawable.focus_mode_infinity);
        else if (focus_value != null && focus_value.equals("focus_mode_macro"))
            focusButton.setImageResource(R.drawable.focus_mode_macro);
        else if (focus_value != null && focus_value.equals("focus_mode_locked"))
            focusButton.setImageResource(R.drawable.ic_lock_white_24dp);
        else if (focus_value != null && focus_value.equals("focus_mode_continuous_picture"))
            focusButton.setImageResource(R.drawable.focus_mode_continuous_picture);
        else if (focus_value != null && focus_value.equals("focus_mode_continuous_video"))
            focusButton.setImageResource(R.drawable.focus_mode_continuous_video);
        else if (focus_value != null && focus_value.equals("focus_mode_manual2"))
            focusButton.setImageResource(R.drawable.focus_mode_manual);
        else if (focus_value != null && focus_value.equals("focus_mode_fixed"))
            focusButton.setImageResource(R.drawable.focus_mode_fixed);
        else if (focus_value != null && focus_value.equals("focus_mode_edof"))
            focusButton.setImageResource(R.drawable.focus_mode_edof);
        else
            focusButton.setImageResource(R.drawable.focus_mode_auto);
    }

    /**
     * Same mapping and same target view as updateFocusIcon, so either call leaves selected_focus
     * in the same state.
     */
    public void updateSelectedFocusIcon() {
        ImageView selectedFocus = (ImageView) mainActivity.findViewById(R.id.selected_focus);
        String focus_value = mainActivity.getPreview().getCurrentFocusValue();
        if (focus_value != null && focus_value.equals("focus_mode_auto"))
            selectedFocus.setImageResource(R.drawable.focus_mode_auto);
        else if (focus_value != null && focus_value.equals("focus_mode_infinity"))
            selectedFocus.setImageResource(R.drawable.focus_mode_infinity);
        else if (focus_value != null && focus_value.equals("focus_mode_macro"))
            selectedFocus.setImageResource(R.drawable.focus_mode_macro);
        else if (focus_value != null && focus_value.equals("focus_mode_locked"))
            selectedFocus.setImageResource(R.drawable.ic_lock_white_24dp);
        else if (focus_value != null && focus_value.equals("focus_mode_continuous_picture"))
            selectedFocus.setImageResource(R.drawable.focus_mode_continuous_picture);
        else if (focus_value != null && focus_value.equals("focus_mode_continuous_video"))
            selectedFocus.setImageResource(R.drawable.focus_mode_continuous_video);
        else if (focus_value != null && focus_value.equals("focus_mode_manual2"))
            selectedFocus.setImageResource(R.drawable.focus_mode_manual);
        else if (focus_value != null && focus_value.equals("focus_mode_fixed"))
            selectedFocus.setImageResource(R.drawable.focus_mode_fixed);
        else if (focus_value != null && focus_value.equals("focus_mode_edof"))
            selectedFocus.setImageResource(R.drawable.focus_mode_edof);
        else
            selectedFocus.setImageResource(R.drawable.focus_mode_auto);
    }

    /**
     * Only none and 3x3 change the icon; any other grid value returns and leaves the icon as it
     * was.
     */
    public void updateGridIcon() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        ImageButton gridIcon = (ImageButton) mainActivity.findViewById(R.id.show_grid);
        String grid_value = sp.getString("preference_grid", "preference_grid_none");
        if (grid_value.equals("preference_grid_none"))
            gridIcon.setImageResource(R.drawable.ic_grid_off_white_24dp);
        else if (grid_value.equals("preference_grid_3x3"))
            gridIcon.setImageResource(R.drawable.ic_grid_on_black_24dp);
        else
            return;
    }

    /**
     * Video mode always shows the HDR-off icon at alpha 180, whatever the photo preference says.
     * In photo mode the std value restores alpha 255, and an unlisted value leaves the icon
     * untouched.
     */
    public void updateHdrIcon() {
        ImageView hdrIcon = (ImageView) mainActivity.findViewById(R.id.ic_photo_mode);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        String hdrValue = sp.getString("preference_photo_mode", "preference_photo_mode_std");
        Log.d("MainUI", "hdr_value: " + hdrValue);

        if(mainActivity.getPreview().isVideo()) {
            hdrIcon.setImageResource(R.drawable.ic_hdr_off_black_24dp);
            hdrIcon.getDrawable().setAlpha(180);
        } else if(hdrValue.equals("preference_photo_mode_hdr")) {
            hdrIcon.setImageResource(R.drawable.ic_hdr_on_white_48dp);
        } else if(hdrValue.equals("preference_photo_mode_std")) {
            hdrIcon.setImageResource(R.drawable.ic_hdr_off_black_24dp);
            hdrIcon.getDrawable().setAlpha(255);
        }

    }

    /**
     * Stores the flag on the calling thread, then posts the visibility changes to the UI thread.
     * Optional controls, such as switch camera with more than one camera, exposure lock, audio
     * control and the zoom buttons and slider, change only when supported or enabled, so showing
     * the UI does not bring up a control the device lacks.
     */
    public void setUiHidden(final boolean hide) {
        this.uiHidden = hide;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);

                // GONE rather than INVISIBLE, so hidden controls give up their layout space.
                int visibility = (hide ? View.GONE : View.VISIBLE);
                View switchCameraButton = mainActivity.findViewById(R.id.switch_camera);
                View topBar = mainActivity.findViewById(R.id.top_bar);
                View infoBar = mainActivity.findViewById(R.id.info_bar);
                View centerBar = mainActivity.findViewById(R.id.center_bar);
                View galleryLayout = mainActivity.findViewById(R.id.gallery_layout);
                View switchVideoButton = mainActivity.findViewById(R.id.switch_video);
                View switchVideoLayout = mainActivity.findViewById(R.id.switch_video_layout);
                View settingsButton = mainActivity.findViewById(R.id.setting_button_layout);
                View seekbarLayout = mainActivity.findViewById(R.id.seekbar_layout);
                View histogramLayout = mainActivity.findViewById(R.id.histogram_layout);
                View exposureLockButton = mainActivity.findViewById(R.id.exposure_lock_button);
                View audioControl = mainActivity.findViewById(R.id.audio_control);
                View galleryButton = mainActivity.findViewById(R.id.gallery);
                View zoomCrt = mainActivity.findViewById(R.id.zoom);
                View zoomControls = mainActivity.findViewById(R.id.zoom_seekbar);
                View zoomRotControls = mainActivity.findViewById(R.id.zoom_seekbar_rotate);

                if (mainActivity.getPreview().getCameraManager().getNumberOfCameras() > 1)
                    switchCameraButton.setVisibility(visibility);
                switchVideoButton.setVisibility(visibility);
                if (mainActivity.getPreview().supportsExposureLock())
                    exposureLockButton.setVisibility(visibility);
                if (mainActivity.isAudioControlEnabled())
                    audioControl.setVisibility(visibility);
                seekbarLayout.setVisibility(visibility);
                galleryButton.setVisibility(visibility);

                // bind top and bottom bars
                topBar.setVisibility(visibility);
                centerBar.setVisibility(visibility);
                infoBar.setVisibility(visibility);
                galleryLayout.setVisibility(visibility);
                switchVideoLayout.setVisibility(visibility);
                histogramLayout.setVisibility(visibility);
                settingsButton.setVisibility(visibility);
                zoomRotControls.setVisibility(visibility);

                // Zoom controls
                if (mainActivity.getPreview().supportsZoom()) {
                    // With no stored value the zoom buttons stay as they are and the slider
                    // follows the hide flag, since the two preferences default to false and true.
                    if (sp.getBoolean("preference_show_zoom_controls", false)) {
                        zoomCrt.setVisibility(visibility);
                    }
                }
                if (mainActivity.getPreview().supportsZoom()) {
                    if (sp.getBoolean("preference_show_zoom_slider_controls", true)) {
                        zoomControls.setVisibility(visibility);
                    }
                }

                // The shutter buttons are only affected when the immersive mode hides everything.
                if (sp.getString("preference_immersive_mode", "immersive_mode_low_profile").equals("immersive_mode_everything")) {
                    // Under immersive_mode_everything the shutter follows the flag when shown at
                    // all; pause needs Android N or later and a running recording, and the
                    // photo-while-recording button needs support and a running recording.
                    if (sp.getBoolean("preference_show_take_photo", true)) {
                        View takePhotoButton = mainActivity.findViewById(R.id.take_photo);
                        takePhotoButton.setVisibility(visibility);
                    }
                    // Also update the Pause Video button visibility
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mainActivity.getPreview().isVideoRecording()) {
                        View pauseVideoButton = mainActivity.findViewById(R.id.pause_video);
                        pauseVideoButton.setVisibility(visibility);
                    }
                    // Also update the Take Photo when Video Recording button visibility
                    if (mainActivity.getPreview().supportsPhotoVideoRecording() && mainActivity.getPreview().isVideoRecording()) {
                        View takePhotoVideoButton = mainActivity.findViewById(R.id.take_photo_when_video_recording);
                        takePhotoVideoButton.setVisibility(visibility);
                    }
                }

                // When the UI is shown again, restore the bar visibility
                if (!hide)
                    refreshOverlayVisibility();
            }
        });
    }

    /**
     * Pads the navbar background on the left by navbarHeight for every aspect ratio except 16:9,
     * which gets no padding; navbarHeight comes from the last relayout.
     */
    public void updateNavbarPadding() {
        View navbar_bg = mainActivity.findViewById(R.id.navbar_bg);
        if (!mainActivity.getAspectRatio().equals("16:9"))
            navbar_bg.setPadding(navbarHeight, 0, 0, 0);
        else
            navbar_bg.setPadding(0, 0, 0, 0);
        Log.d("MainUI", "navbar padding has been set to " + navbarHeight);
    }

    /**
     * While recording is paused the button shows play with a resume description, otherwise pause.
     */
    public void updatePauseButton() {
        ImageButton view = (ImageButton) mainActivity.findViewById(R.id.pause_video);
        int buttonIcon = R.drawable.ic_pause_circle_outline_white_48dp;
        int descriptionId = R.string.pause_video;
        if (mainActivity.getPreview().isVideoRecordingPaused()) {
            buttonIcon = R.drawable.ic_play_circle_outline_white_48dp;
            descriptionId = R.string.resume_video;
        }
        view.setImageResource(buttonIcon);
        view.setContentDescription(mainActivity.getResources().getString(descriptionId));
    }

    /**
     * Visible only in photo mode on a RAW-capable preview. Any raw setting other than
     * preference_raw_no labels the button RAW whatever the image format; otherwise it reads PNG,
     * WEB, or JPG for jpeg and unlisted formats.
     */
    public void updateJpegRawButton() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        String rawButton = sp.getString("preference_raw", "preference_raw_no");
        String imageFormat = sp.getString("preference_image_format", "preference_image_format_jpeg");
        TextView rawBtnText = (TextView) mainActivity.findViewById(R.id.txt_jpeg_raw_button);
        String label;
        View rawButtonLayout = mainActivity.findViewById(R.id.jpeg_raw_button);

        if (!mainActivity.getPreview().isVideo() && mainActivity.getPreview().supportsRaw()) {
            rawButtonLayout.setVisibility(View.VISIBLE);
        } else {
            rawButtonLayout.setVisibility(View.GONE);
        }
        if (rawButton.equals("preference_raw_no")) {
            switch (imageFormat) {
                case "preference_image_format_png":
                    label = "PNG";
                    break;
                case "preference_image_format_webp":
                    label = "WEB";
                    break;
                case "preference_image_format_jpeg":
                default:
                    label = "JPG";
            }
        } else {
            label = "RAW";
        }
        rawBtnText.setText(label);
    }

    /**
     * Starts from the generic scene icon, which the NULL default and any unlisted scene mode keep.
     */
    public void updateSceneIcon() {
        ImageView sceneModeView = (ImageView) mainActivity.findViewById(R.id.current_scene_mode);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        String sceneMode = sp.getString("preference_scene_mode", "NULL");

        int iconResId = R.drawable.ic_scn;

        String iso = sp.getString("preference_iso", "auto");

        switch (sceneMode) {
            case "auto":
                iconResId = R.drawable.scn_auto1;
                break;
            case "portrait":
                iconResId = R.drawable.scn_portrait;
                break;
            case "landscape":
                iconResId = R.drawable.scn_landscape;
                break;
            case "night":
                iconResId = R.drawable.scn_night;
                break;
            case "night-portrait":
                iconResId = R.drawable.scn_night_portrait;
                break;
            case "beach":
                iconResId = R.drawable.scn_beach;
                break;
            case "snow":
                iconResId = R.drawable.scn_snow;
                break;
            case "fireworks":
                iconResId = R.drawable.scn_fireworks;
                break;
            case "sports":
                iconResId = R.drawable.scn_sports;
                break;
            case "action":
                iconResId = R.drawable.scn_excersise;
                break;
            case "theatre":
                iconResId = R.drawable.scn_theatre;
                break;
            case "sunset":
                iconResId = R.drawable.scn_sunset;
                break;
            case "steadyphoto":
                iconResId = R.drawable.scn_steadyphoto;
                break;
            case "candlelight":
                iconResId = R.drawable.scn_candlelight;
                break;
            case "party":
                iconResId = R.drawable.scn_party;
                break;
            case "barcode":
                iconResId = R.drawable.scn_barcode;
                break;
            case "hdr":
                iconResId = R.drawable.scn_hdr;
                break;
        }

        sceneModeView.setImageResource(iconResId);

        // Visible when scene modes exist and ISO is auto, or whenever manual controls are
        // unsupported; with manual controls and a manual ISO the scene button is hidden.
        if ((mainActivity.getPreview().getSupportedSceneModes() != null && iso.equals("auto")) || !mainActivity.getPreview().supportsManualControls()) {
            sceneModeView.setVisibility(View.VISIBLE);
        } else {
            sceneModeView.setVisibility(View.GONE);
        }
    }

    /**
     * The zoom bar runs inverted: its progress is the maximum zoom minus the level, so a maximum
     * of 10 and a level of 3 gives 7.
     */
    public void setZoomSeekbar(int progress) {
        SeekBar zoomSeekBar = (SeekBar) mainActivity.findViewById(R.id.zoom_seekbar);
        zoomSeekBar.setProgress(mainActivity.getPreview().getMaxZoom() - progress);
    }

    /**
     * Describes the camera the switch button would select next, using the facing of
     * getNextCameraId; nothing happens when the preview is null or cannot switch.
     */
    public void updateSwitchCameraDescription() {
        if (mainActivity.getPreview() != null && mainActivity.getPreview().canSwitchCamera()) {
            ImageButton view = (ImageButton) mainActivity.findViewById(R.id.switch_camera);
            int cameraId = mainActivity.getPreview().getNextCameraId();
            int descriptionId;
            switch (mainActivity.getPreview().getCameraManager().getFacing(cameraId)) {
                case FACING_FRONT:
                    descriptionId = R.string.switch_to_front_camera;
                    break;
                case FACING_BACK:
                    descriptionId = R.string.switch_to_back_camera;
                    break;
                case FACING_EXTERNAL:
                    descriptionId = R.string.switch_to_external_camera;
                    break;
                default:
                    descriptionId = R.string.switch_to_unknown_camera;
                    break;
            }
            view.setContentDescription(mainActivity.getResources().getString(descriptionId));
        }
    }

    /**
     * In video mode the shutter shows the recording or ready state and the switch button offers
     * photo; in photo mode it offers video. Each chosen icon id is also stored as that view's tag.
     * Nothing happens while the preview is null.
     */
    public void updateShutterButton() {
        if (mainActivity.getPreview() != null) {
            ImageButton switchVideoButton = (ImageButton) mainActivity.findViewById(R.id.switch_video);
            ImageButton takePhotoButton = (ImageButton) mainActivity.findViewById(R.id.take_photo);
            if (mainActivity.getPreview().isVideo()) {
                int iconResId = mainActivity.getPreview().isVideoRecording() ? R.drawable.take_video_recording : R.drawable.take_video_selector;
                int takePhotoDescriptionId = mainActivity.getPreview().isVideoRecording() ? R.string.stop_video : R.string.start_video;
                int switchVideoDescriptionId = R.string.switch_to_photo;
                takePhotoButton.setImageResource(iconResId);
                takePhotoButton.setContentDescription(mainActivity.getResources().getString(takePhotoDescriptionId));
                takePhotoButton.setTag(iconResId);
                switchVideoButton.setContentDescription(mainActivity.getResources().getString(switchVideoDescriptionId));
                int iconId = mainActivity.getPreview().isVideo() ? R.drawable.ic_photo_camera_white_48dp : R.drawable.ic_videocam_white_48dp;
                switchVideoButton.setImageResource(iconId);
                switchVideoButton.setTag(iconId);
            } else {
                int iconResId = R.drawable.take_photo_selector;
                int takePhotoDescriptionId = R.string.take_photo;
                int switchVideoDescriptionId = R.string.switch_to_video;
                takePhotoButton.setImageResource(iconResId);
                takePhotoButton.setContentDescription(mainActivity.getResources().getString(takePhotoDescriptionId));
                takePhotoButton.setTag(iconResId);
                switchVideoButton.setContentDescription(mainActivity.getResources().getString(switchVideoDescriptionId));
                int iconId = mainActivity.getPreview().isVideo() ? R.drawable.ic_photo_camera_white_48dp : R.drawable.ic_videocam_white_48dp;
                switchVideoButton.setImageResource(iconId);
                switchVideoButton.setTag(iconId);
            }
            // Runs for both modes, so it also toggles the speed button and the bracket layout.
            updateVideoSpeedIcon();
        }
    }

    /**
     * Sets the timer icon and label and the camera number shown, which is the zero-based camera id
     * plus one: id 0 shows 1. A timer of 0 gets the off icon and an empty label; any other value
     * gets the on icon and is shown as stored.
     */
    public void updateTimerIcon() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        String timer = sp.getString("preference_timer", "0");
        String currCameraView = String.valueOf(mainActivity.getPreview().getCameraId()+1);
        TextView  timerIcon = (TextView) mainActivity.findViewById(R.id.current_timer);

        String timerstr = timer;
        View timerView = mainActivity.findViewById(R.id.set_timer);
        ImageView timerBtnView = (ImageButton) timerView;
        TextView currCameraId = (TextView) mainActivity.findViewById(R.id.current_camera_id);

        if(timer.equals("0")) {
            timerBtnView.setImageResource(R.drawable.ic_timer_mode);
            timerstr = "";
        } else {
            timerBtnView.setImageResource(R.drawable.ic_timer_mode_on);
        }

        timerIcon.setText(timerstr);
        currCameraId.setText(currCameraView);
    }

    /**
     * A rate away from 1 shows slow motion below it and timelapse above; at about 1 the
     * fast-forward flag picks its icon, with play as the fallback, and both icon choices need
     * video speed enabled. The button is visible only in video mode, where the bracket layout is
     * hidden in its place.
     */
    public void updateVideoSpeedIcon() {
        float speedVal = mainActivity.getApplicationInterface().getVideoCaptureRate();
        boolean videoForwards = mainActivity.getApplicationInterface().isVideoFastForward();
        ImageView videoSpeedButton = (ImageView) mainActivity.findViewById(R.id.video_speed_button);
        View expBracketLayout = mainActivity.findViewById(R.id.exp_bracket_layout);

        // The 1e-5 tolerance absorbs float error: 0.5 shows slow motion, while 1.000001 counts as
        // normal speed.
        if (Math.abs(speedVal - 1.0f) > 1.0e-05 && mainActivity.getApplicationInterface().isVideoSpeedEnabled()) {
            if (speedVal < 1.0f) {
                videoSpeedButton.setImageResource(R.drawable.ic_slow_motion_video_white_48dp);
            } else if (speedVal > 1.0f) {
                videoSpeedButton.setImageResource(R.drawable.ic_timelapse_white_48dp);
            }
        } else {
            if (videoForwards && mainActivity.getApplicationInterface().isVideoSpeedEnabled()) {
                videoSpeedButton.setImageResource(R.drawable.ic_fast_forward_white_48dp);
            } else {
                videoSpeedButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
            }
        }
        if (mainActivity.getPreview().isVideo()) {
            videoSpeedButton.setVisibility(View.VISIBLE);
            expBracketLayout.setVisibility(View.GONE);
        } else {
            videoSpeedButton.setVisibility(View.GONE);
            expBracketLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The NULL default and any unlisted value keep wb_auto; the stored value auto gets a different
     * auto icon.
     */
    public void updateWhiteBalanceIcon() {
        ImageView wbIcon = (ImageView) mainActivity.findViewById(R.id.current_wb);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        String wb = sp.getString("preference_white_balance", "NULL");

        int iconResId = R.drawable.wb_auto;

        if (wb != null && wb.equals("auto")) {
            iconResId = R.drawable.ic_wb_auto_white_24dp;
        } else if (wb != null && wb.equals("incandescent")) {
            iconResId = R.drawable.wb_indadescent;
        } else if (wb != null && wb.equals("fluorescent")) {
            iconResId = R.drawable.wb_flourescent;
        } else if (wb != null && wb.equals("warm-fluorescent")) {
            iconResId = R.drawable.wb_flourescent_warm;
        } else if (wb != null && wb.equals("twilight")) {
            iconResId = R.drawable.wb_twilight;
        } else if (wb != null && wb.equals("daylight")) {
            iconResId = R.drawable.wb_daylight;
        } else if (wb != null && wb.equals("cloudy-daylight")) {
            iconResId = R.drawable.wb_cloudy;
        } else if (wb != null && wb.equals("flash")) {
            iconResId = R.drawable.wb_flash;
        } else if (wb != null && wb.equals("manual")) {
            iconResId = R.drawable.wb_manual;
        } else if (wb != null && wb.equals("shade")) {
            iconResId = R.drawable.wb_shade;
        } else if (wb != null && wb.equals("awb-lock")) {
            iconResId = R.drawable.awb_locked;
        }

        wbIcon.setImageResource(iconResId);
    }

    /**
     * Red mic with the stop description; setAudioIdleIcon puts back the white mic and the start
     * description.
     */
    public void setAudioRecordingIcon() {
        ImageButton imageButton = (ImageButton) mainActivity.findViewById(R.id.audio_control);
        imageButton.setImageResource(R.drawable.ic_mic_red_48dp);
        imageButton.setContentDescription(mainActivity.getResources().getString(R.string.audio_control_stop));
    }

    /**
     * Rebuilds the ISO buttons and sets which manual exposure layouts are shown. manual opens the
     * shutter and ISO button layouts, ISO chooses layouts from the stored ISO and support flags,
     * and shutter keeps the layouts but forces a manual ISO. Every button choice calls back into
     * this method with ISO, so layouts and buttons follow the new preference.
     */
    public void refreshIsoButtons(String type) {
        viewCache.clear();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        SharedPreferences.Editor editor = sp.edit();
        CameraPreview preview = mainActivity.getPreview();
        View expSeekbarLayout = mainActivity.findViewById(R.id.exposure_seekbar_layout);
        View isoSeekbarLayout = mainActivity.findViewById(R.id.manual_iso_seekbar_layout);
        View isoButtonsLayout = mainActivity.findViewById(R.id.iso_list_buttons_layout);
        View shutterLayout = mainActivity.findViewById(R.id.manual_shutter_seekbar_layout);
        View scnModeView = mainActivity.findViewById(R.id.current_scene_mode);
        ViewGroup isoButtonGroup = (ViewGroup) mainActivity.findViewById(R.id.manual_iso_list_buttons);

        // manual acts only when both the activity and the preview support manual mode; the
        // exposure compensation bar is hidden while the manual layouts are up.
        if(type.equals("manual") && mainActivity.supportsManualMode() && preview.supportsManualControls()) {
            if(preview.supportsExposureTime()) {
                shutterLayout.setVisibility(View.VISIBLE);
            }

            if(preview.supportsIsoRange()) {
                isoButtonGroup.removeAllViews();
                isoButtonsLayout.setVisibility(View.VISIBLE);
                isoButtonGroup.setVisibility(View.VISIBLE);
            }
            expSeekbarLayout.setVisibility(View.GONE);
        }

        // With manual support, a non-auto ISO shows the shutter bar and ISO buttons while auto
        // shows the compensation bar instead. Without it the compensation bar always shows and ISO
        // buttons appear only when the preview lists discrete ISOs.
        if(type.equals("ISO")) {
            if(mainActivity.supportsManualMode() && preview.supportsManualControls()) {
                String iso = sp.getString("preference_iso", "auto");
                if(!iso.equals("auto")) {
                    if(preview.supportsExposureTime())
                        shutterLayout.setVisibility(View.VISIBLE);
                    if(preview.supportsIsoRange()) {
                        isoButtonsLayout.setVisibility(View.VISIBLE);
                        isoButtonGroup.setVisibility(View.VISIBLE);
                    }
                    expSeekbarLayout.setVisibility(View.GONE);
                } else {
                    expSeekbarLayout.setVisibility(View.VISIBLE);
                    if(preview.supportsIsoRange()) {
                        isoButtonsLayout.setVisibility(View.GONE);
                        isoButtonGroup.setVisibility(View.GONE);
                    }

                    shutterLayout.setVisibility(View.GONE);
                }
            } else {
                expSeekbarLayout.setVisibility(View.VISIBLE);
                shutterLayout.setVisibility(View.GONE);
                if(preview.getSupportedIsos() != null) {
                    isoButtonsLayout.setVisibility(View.VISIBLE);
                    isoButtonGroup.setVisibility(View.VISIBLE);
                } else {
                    isoButtonsLayout.setVisibility(View.GONE);
                    isoButtonGroup.setVisibility(View.GONE);
                }
            }
            // The ISO seekbar is always hidden for this type; the buttons take its place.
            isoSeekbarLayout.setVisibility(View.GONE);
            // Old buttons are removed here before createButtons adds the new set below.
            isoButtonGroup.removeAllViews();
        }

        List<String> isoValues;
        // For a range the list is auto, the minimum, the common values strictly between minimum
        // and maximum, then the maximum. With min 100 and max 3200 it is auto, 100, 150, 200, 250,
        // 350, 400, 500, 600, 800, 1200, 1600, 3200; the strict bounds keep 100 and 3200 from
        // appearing twice. A discrete list comes from the preview as is and may be null.
        if(preview.supportsIsoRange()) {
            int minISO = preview.getMinimumIso();
            int maxISO = preview.getMaximumIso();
            isoValues = new ArrayList<>();
            isoValues.add("auto");

            // Index 1 is the minimum-ISO button, right after auto.
            selectedIsoIndex = 1;

            int[] commonValues = {50, 100, 150, 200, 250, 350, 400, 500, 600, 800, 1200, 1600, 3200, 6400};

            isoValues.add("" + minISO);
            for(int i = 0; i < commonValues.length; i++) {
                int curr = commonValues[i];
                if(curr > minISO && curr < maxISO) {
                    isoValues.add("" + curr);
                }
            }
            isoValues.add("" + maxISO);
        } else {
            isoValues = preview.getSupportedIsos();
            selectedIsoIndex = -1;
        }

        String currentISO = sp.getString("preference_iso", "auto");
        Log.d("Button Rotation", "" + buttonRotation);
        Log.d("MainUI", "ISO Get " + currentISO);

        // If the list has an m entry and the stored ISO is a value missing from the list, m is
        // preselected instead.
        if(!currentISO.equals("auto") && isoValues != null) {
            if(isoValues.contains("m") && !isoValues.contains(currentISO)) {
                currentISO = "m";
            }
        }

        // Passes the values, the preselected currentISO and the buttonRotation from the last
        // relayout; the returned buttons replace isoButtons.
        isoButtons = ButtonPanel.createButtons(
                isoButtonGroup,
                mainActivity,
                300,
                viewCache,
                isoValues,
                -1,
                -1,
                "ISO",
                false,
                currentISO,
                "TEST_ISO",
                buttonRotation,
                new ButtonPanel.SelectionListener() {
                    // Saves the choice, updates the ISO readout, then moves between auto and
                    // manual exposure. Picking auto resets the exposure time and shows the
                    // compensation bar, leaving auto seeds ISO and exposure time from the last
                    // capture result where it has them, and a change between manual values applies
                    // the ISO to the preview.
                    @Override
                    public void onOptionSelected(String optionValue) {
                        // sp comes from the enclosing method; each click takes a fresh editor.
                        SharedPreferences.Editor editor = sp.edit();
                        String old_iso = sp.getString("preference_iso", "auto");
                        TextView currentISOView = (TextView) mainActivity.findViewById(R.id.current_iso_info);

                        // ISO_HJR is shown as ISO and HJR on two lines; any other value goes under
                        // an ISO line.
                        currentISOView.setText(optionValue.equals("ISO_HJR") ? "ISO\nHJR" : "ISO\n" + optionValue);

                        Log.d("MainUI", "old_iso: " + old_iso);

                        editor.putString("preference_iso", optionValue);
                        Log.d("MainUI", "ISO Set " + optionValue);
                        if (preview.supportsIsoRange()) {
                            if(optionValue.equals("auto")) {
                                // Choosing auto stores this fixed exposure time as a long before
                                // settings are reapplied.
                                editor.putLong("preference_exposure_time", 33333333);
                                editor.apply();

                                // Settings are reapplied only while no video is recording.
                                if (!preview.isVideoRecording()) {
                                    mainActivity.updateForSettings();
                                }

                                shutterLayout.setVisibility(View.GONE);
                                expSeekbarLayout.setVisibility(View.VISIBLE);
                                scnModeView.setVisibility(View.VISIBLE);

                                preview.showToast(null, "Auto Exposure");
                            } else if (old_iso.equals("auto")) {
                                // m chosen while leaving auto stores the last measured ISO, or 800
                                // when there is no capture result with one, in place of m.
                                if(optionValue.equals("m")) {
                                    if(preview.getCameraController() != null && preview.getCameraController().captureResultHasIso()) {
                                        editor.putString("preference_iso", ""+preview.getCameraController().captureResultIso());
                                    } else {
                                        editor.putString("preference_iso", "800");
                                        Log.d("MainUI", "ISO Set 800");
                                    }
                                }
                                // Switching to manual forces the scene mode to auto and hides the
                                // scene button.
                                editor.putString("preference_scene_mode", "auto");
                                // Only when the capture result carries an exposure time is it
                                // stored, the shutter bar shown and the compensation bar hidden.
                                if(preview.getCameraController() != null && preview.getCameraController().captureResultHasExposureTime()) {
                                    editor.putLong("preference_exposure_time", preview.getCameraController().captureResultExposureTime());
                                    shutterLayout.setVisibility(View.VISIBLE);
                                    expSeekbarLayout.setVisibility(View.GONE);
                                }
                                editor.apply();
                                scnModeView.setVisibility(View.GONE);

                                preview.showToast(null, "Manual Exposure");
                                if (!preview.isVideoRecording()) {
                                    mainActivity.updateForSettings();
                                }

                                hideCenterBar();
                            } else {
                                // Choosing m while already manual keeps the previous ISO value.
                                if(optionValue.equals("m")) {
                                    editor.putString("preference_iso", old_iso);
                                    Log.d("MainUI", "ISO Set " + old_iso);
                                }
                                editor.apply();
                                // A negative result from parseIso skips both setting the preview
                                // ISO and the highlight update.
                                int iso_value = preview.parseIso(optionValue);
                                if (iso_value >= 0) {
                                    preview.setIsoValue(iso_value);
                                    updateIsoSelection();
                                }
                            }
                        } else {
                            // Without an ISO range the string is saved and handed straight to the
                            // camera controller, when one exists.
                            editor.apply();
                            if(preview.getCameraController() != null)
                                preview.getCameraController().setIso(optionValue);
                        }
                        // Rebuilding with ISO re-runs the layout rules for the new value and
                        // recreates the buttons with it preselected.
                        refreshIsoButtons("ISO");
                    }
                }
            );

        // shutter switches to manual by storing the last measured ISO, or 800 without one. The
        // settings reload and toast follow only if autoState was auto and no video is recording.
        if(type.equals("shutter")) {
            // autoState is read before the new ISO is written below.
            String autoState = mainActivity.getApplicationInterface().getIsoSetting();

            if(preview.getCameraController() != null && preview.getCameraController().captureResultHasIso()) {
                int resultIso = preview.getCameraController().captureResultIso();
                editor.putString("preference_iso", ""+resultIso);
                Log.d("MainUI", "ISO Set " + resultIso);
            } else {
                editor.putString("preference_iso", "800");
                Log.d("MainUI", "ISO Set 800");
            }
            editor.apply();
            updateIsoSelection();

            if (!preview.isVideoRecording() && autoState.equals("auto")) {
                mainActivity.updateForSettings();
                mainActivity.showToast("Manual Exposure");
            }
        }
    }

    public void setAudioIdleIcon() {
        ImageButton imageButton = (ImageButton) mainActivity.findViewById(R.id.audio_control);
        imageButton.setImageResource(R.drawable.ic_mic_white_48dp);
        imageButton.setContentDescription(mainActivity.getResources().getString(R.string.audio_control_start));
    }

    public void showCenterBar() {
        View centerBar = mainActivity.findViewById(R.id.center_bar);
        centerBar.setVisibility(View.VISIBLE);
    }

    /**
     * Moves a seekbar by a step, clamped to 0..max: progress 95 on a max of 100 with +10 gives
     * 100. setProgress is skipped when the value would not change, so a clamped no-op triggers no
     * change callback.
     */
    public void adjustSeekBar(int id, int adjustment) {
        SeekBar seekBar = (SeekBar) mainActivity.findViewById(id);
        int progress = seekBar.getProgress();
        int val = progress + adjustment;
        if (val < 0)
            val = 0;
        else if (val > seekBar.getMax())
            val = seekBar.getMax();
        if (val != progress) {
            seekBar.setProgress(val);
        }
    }

    /**
     * Does nothing while the UI is hidden, so a hide from setUiHidden is not undone. Immersive
     * mode is updated first when at least one bar is wanted. On the UI thread, controls tied to
     * both bars are VISIBLE only when both are shown, center-bar controls follow centerBarVisible
     * alone, and INVISIBLE keeps their layout space.
     */
    public void refreshOverlayVisibility() {
        if (isUiHidden())
            return;
        if (centerBarVisible || sideBarVisible)
            mainActivity.updateImmersiveMode();

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int visibility = (centerBarVisible && sideBarVisible ? View.VISIBLE : View.INVISIBLE);
                int center_visibility = (centerBarVisible ? View.VISIBLE : View.INVISIBLE);
                HorizontalScrollView hsv = (HorizontalScrollView) mainActivity.findViewById(R.id.center_bar_scroll);
                // The center bar scroll is moved to its right end on every refresh.
                hsv.fullScroll(View.FOCUS_RIGHT);
                View center_bit_switch_camera = mainActivity.findViewById(R.id.switch_camera_layout);
                View center_bit_set_timer = mainActivity.findViewById(R.id.set_timer_layout);
                View center_bit_current_flash = mainActivity.findViewById(R.id.current_flash);

                View seekbarLayout = mainActivity.findViewById(R.id.seekbar_layout);
                View topBar = mainActivity.findViewById(R.id.top_bar);
                View centerBar = mainActivity.findViewById(R.id.center_bar);
                View infoBar = mainActivity.findViewById(R.id.info_bar);
                View switchVideoButton = mainActivity.findViewById(R.id.switch_video);
                View audioControl = mainActivity.findViewById(R.id.audio_control);

                if (mainActivity.getPreview().getCameraManager().getNumberOfCameras() > 1) {
                    center_bit_switch_camera.setVisibility(visibility);
                }
                switchVideoButton.setVisibility(visibility);
                seekbarLayout.setVisibility(center_visibility);
                center_bit_set_timer.setVisibility(visibility);

                center_bit_current_flash.setVisibility(center_visibility);
                centerBar.setVisibility(center_visibility);
                topBar.setVisibility(center_visibility);
                infoBar.setVisibility(center_visibility);
                if (mainActivity.isAudioControlEnabled()) {
                    audioControl.setVisibility(visibility);
                }

                // Close any open popups while one of the bars is hidden
                if (!centerBarVisible || !sideBarVisible) {
                    hidePopup();
                    hideSceneOverlay();
                }
            }
        });
    }

    /**
     * Hides all eight manual and exposure layouts, marks the activity's manual controls closed and
     * brings the center bar back; afterwards isExposureUiOpen returns false, as its six layouts
     * are all among these.
     */
    public void hideExposureControls() {
        View sliders = mainActivity.findViewById(R.id.sliders_container);
        View exposure = mainActivity.findViewById(R.id.exposure_container);
        View isoSeekbarLayout = mainActivity.findViewById(R.id.manual_iso_seekbar_layout);
        View isoButtonsLayout = mainActivity.findViewById(R.id.iso_list_buttons_layout);
        View shutterLayout = mainActivity.findViewById(R.id.manual_shutter_seekbar_layout);
        View wbLayout = mainActivity.findViewById(R.id.manual_white_balance_container);
        View focusLayout = mainActivity.findViewById(R.id.focus_seekbar_layout);
        View expLayout = mainActivity.findViewById(R.id.exposure_seekbar_layout);
        sliders.setVisibility(View.GONE);
        exposure.setVisibility(View.GONE);
        isoSeekbarLayout.setVisibility(View.GONE);
        isoButtonsLayout.setVisibility(View.GONE);
        shutterLayout.setVisibility(View.GONE);
        wbLayout.setVisibility(View.GONE);
        focusLayout.setVisibility(View.GONE);
        expLayout.setVisibility(View.GONE);

        mainActivity.manualControlsOpen = false;
        showCenterBar();
    }

    /**
     * Updates one bar flag and refreshes at once; while the UI is hidden the refresh returns early
     * and the flag takes effect on the next refresh.
     */
    public void setBarVisibility(boolean visible, boolean tabletStyle) {
        if (tabletStyle)
            sideBarVisible = visible;
        else
            centerBarVisible = visible;
        refreshOverlayVisibility();
    }

    /**
     * popupVisible is cleared before destroyPopup, so that call's own check fails and it only
     * drops the panel instead of calling back here.
     */
    public void hidePopup() {
        if (isPopupVisible()) {
            ViewGroup popup_container = mainActivity.findViewById(R.id.popup_container);
            popup_container.removeAllViews();
            popup_container.setVisibility(View.GONE);
            showSeekbarLayouts();
            showTopBar();
            popupVisible = false;

            destroyPopup();
        }
    }

    /**
     * Builds a dialog with OK and a don't-show-again button that stores true under prefKey.
     * Controls are disabled and the camera paused as soon as it is built, not when shown; the
     * dismiss listener undoes both. It is registered with the activity and returned without being
     * shown.
     */
    public AlertDialog createOptionDialog(int titleId, int messageId, final String prefKey) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(titleId);
        if (messageId != 0) {
            builder.setMessage(messageId);
        }
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(prefKey, true);
                editor.apply();
            }
        });
        mainActivity.setControlsEnabled(false);
        mainActivity.pauseForDialog();

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mainActivity.resumeAfterDialog();
                mainActivity.setControlsEnabled(true);
            }
        });
        mainActivity.registerDialog(alertDialog);
        return alertDialog;
    }

    /**
     * Empties and hides all four scene containers, since showSettingsPopup may have used any of
     * them. sceneOverlayShown is cleared before destroySceneOverlay so that call does not come
     * back here. If a bracket-style popup was open, settings are reapplied on close unless a video
     * is recording.
     */
    public void hideSceneOverlay() {
        if (isSceneOverlayShown()) {
            ViewGroup popup_scene_container = mainActivity.findViewById(R.id.popup_scene_container);
            ViewGroup popup_button_container = mainActivity.findViewById(R.id.popup_button_container);

            ViewGroup popup_flash_container = mainActivity.findViewById(R.id.popup_flash_container);
            ViewGroup exp_brk_container = mainActivity.findViewById(R.id.exp_brk_container);
            popup_scene_container.removeAllViews();
            popup_scene_container.setVisibility(View.GONE);

            popup_button_container.removeAllViews();
            popup_button_container.setVisibility(View.GONE);

            popup_flash_container.removeAllViews();
            popup_flash_container.setVisibility(View.GONE);

            exp_brk_container.removeAllViews();
            exp_brk_container.setVisibility(View.GONE);

            showSeekbarLayouts();
            showTopBar();
            sceneOverlayShown = false;

            destroySceneOverlay();

            if (isExpBracketShown()) {
                expBracketShown = false;
                if (!mainActivity.getPreview().isVideoRecording()) {
                    mainActivity.updateForSettings();

                }
            }
        }
    }

    public void showTopBar() {
        View topBar = mainActivity.findViewById(R.id.top_bar);
        topBar.setVisibility(View.VISIBLE);
    }

    public void showSeekbarLayouts() {
        View seekbarLayout = mainActivity.findViewById(R.id.seekbar_layout);
        View infoBar = mainActivity.findViewById(R.id.info_bar);
        View centerBar = mainActivity.findViewById(R.id.center_bar);

        seekbarLayout.setVisibility(View.VISIBLE);
        infoBar.setVisibility(View.VISIBLE);
        centerBar.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the popup first if it is still up, then drops the panel so the next
     * showPopupContainer builds a new ButtonPanel.
     */
    public void destroyPopup() {
        if (isPopupVisible()) {
            hidePopup();
            Log.d("MainUI", "Popup Destroyed");
        }
        this.popupPanel = null;
    }

    /**
     * Closes any scene overlay first. If an exposure layout is open, all are closed and the info
     * bar returns; otherwise refreshIsoButtons with ISO opens the right layouts and the info and
     * center bars are hidden.
     */
    public void toggleExposureControls() {
        View infoBar = mainActivity.findViewById(R.id.info_bar);
        View centerBar = mainActivity.findViewById(R.id.center_bar);
        hideSceneOverlay();
        if (isExposureUiOpen()) {
            hideExposureControls();
            infoBar.setVisibility(View.VISIBLE);
        } else {
            refreshIsoButtons("ISO");
            infoBar.setVisibility(View.GONE);
            centerBar.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as destroyPopup: close if shown, then drop the panel so the next open builds a
     * new one.
     */
    public void destroySceneOverlay() {
        if (isSceneOverlayShown()) {
            hideSceneOverlay();
        }
        this.optionsPanel = null;
    }

    /**
     * When any exposure layout is open, the focus bar included, the call closes them all;
     * otherwise, with a camera controller present, it shows the focus bar and hides the center
     * bar.
     */
    public void toggleFocusSeekbar() {
        Log.d("isExposureUIOpen : ", String.valueOf(isExposureUiOpen()));
        hideSceneOverlay();
        if(isExposureUiOpen()) {
            hideExposureControls();
        }
        else if (mainActivity.getPreview().getCameraController() != null) {
            View seekbar = mainActivity.findViewById(R.id.focus_seekbar_layout);
            if (seekbar.getVisibility() == View.VISIBLE)
                seekbar.setVisibility(View.GONE);
            else {
                seekbar.setVisibility(View.VISIBLE);
                hideCenterBar();
            }
        }
    }

    /**
     * Returns the localized label for the four known values and the input string unchanged for
     * anything else.
     */
    public String antiBandingLabel(String s) {
        int resId = -1;
        switch (s) {
            case "auto" :
                resId = R.string.anti_banding_auto;
                break;
            case "50hz" :
                resId = R.string.anti_banding_50hz;
                break;
            case "60hz" :
                resId = R.string.anti_banding_60hz;
                break;
            case "off" :
                resId = R.string.anti_banding_off;
                break;
        }
        return resId != -1 ? mainActivity.getResources().getString(resId) : s;
    }

    /**
     * Closes the panel if open, otherwise rebuilds it for mode. For shutter, refreshIsoButtons
     * runs again afterwards in either case, so with the panel closed it runs twice and the second
     * run sees the ISO the first one stored.
     */
    public void refreshExposureFor(String mode) {
        Log.d("isExposureUIOpen : ", String.valueOf(isExposureUiOpen()));
        hideSceneOverlay();
        if (isExposureUiOpen()) {
            hideExposureControls();
        }
        else if (mainActivity.getPreview().getCameraController() != null) {
            refreshIsoButtons(mode);
        }
        if (mode.equals("shutter")) {
            if (mainActivity.getPreview().getCameraController() != null)
                refreshIsoButtons(mode);
        }
    }

    /**
     * Same lookup as antiBandingLabel for the five noise reduction values; unknown values come
     * back unchanged.
     */
    public String noiseReductionLabel(String s) {
        int resId = -1;
        switch (s) {
            case "off" :
                resId = R.string.noise_reduction_mode_off;
                break;
            case "minimal" :
                resId = R.string.noise_reduction_mode_minimal;
                break;
            case "fast" :
                resId = R.string.noise_reduction_mode_fast;
                break;
            case "high_quality" :
                resId = R.string.noise_reduction_mode_high_quality;
                break;
            case "default" :
                resId = R.string.noise_reduction_mode_default;
                break;
        }
        return resId != -1 ? mainActivity.getResources().getString(resId) : s;
    }

    /**
     * Same open/close pattern as toggleFocusSeekbar, but it only ever shows the manual white
     * balance container; closing goes through hideExposureControls.
     */
    public void toggleWhiteBalance() {
        hideSceneOverlay();
        if (isExposureUiOpen()) {
            hideExposureControls();
        }
        else if (mainActivity.getPreview().getCameraController() != null) {
            View manualWbLayout = mainActivity.findViewById(R.id.manual_white_balance_container);
            manualWbLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the options panel for type in one of four containers: mode pickers,
     * flash/timer/camera, bracket-style settings, or the general scene container. Calling it while
     * an overlay is open closes that overlay and returns, which makes it a toggle; exposure
     * controls and the seekbar row are hidden on every path.
     */
    public void showSettingsPopup(String type) {
        hideExposureControls();
        hideSeekbarLayouts();


        ViewGroup sceneContainer;
        if(type.equals("Photo Mode") || type.equals("Focus Mode") || type.equals("Capture Mode")) {
            sceneContainer = mainActivity.findViewById(R.id.popup_button_container);
        } else if(type.equals("Flash Mode") || type.equals("Timer Mode") || type.equals("Switch Camera")) {
            sceneContainer = mainActivity.findViewById(R.id.popup_flash_container);
        } else if(type.equals("Exposure bracket") ||
                type.equals("Interval Shot") ||
                type.equals("Video Speed") ||
                type.equals("Fast Burst")) {
            sceneContainer = mainActivity.findViewById(R.id.exp_brk_container);
            // expBracketShown is set even when the call only closes an overlay; hideSceneOverlay
            // then clears it and reapplies settings.
            expBracketShown = true;
        } else {
            sceneContainer = mainActivity.findViewById(R.id.popup_scene_container);
        }

        if(type.equals("Switch Camera")) {
            hideTopBar();
        }

        if(type.equals("Capture Mode")) {
            sceneContainer.setPadding(0, 0, 0, 0);
        }

        // The chosen container is made visible before the toggle check, so on the closing path
        // hideSceneOverlay hides it again together with the others.
        sceneContainer.setVisibility(View.VISIBLE);

        if (isPopupVisible()) {
            hidePopup();
        }

        if (isSceneOverlayShown()) {
            hideSceneOverlay();
            return;
        }

        if (mainActivity.getPreview().getCameraController() == null) {
            return;
        }

        mainActivity.getPreview().prepareForPopup();

        mainActivity.closePopup();


        // Bracket-style and list settings get the rounded background; every other type gets a
        // black backdrop at alpha 180 of 255.
        if (!(
                type.equals("Exposure bracket")
                || type.equals("Interval Shot")
                || type.equals("Video Speed")
                || type.equals("Video Rate")
                || type.equals("Fast Burst")
                || type.equals("White balance")
                || type.equals("Scene mode")
                || type.equals("Color effect")
                || type.equals("Resolution Mode")))
        {
            sceneContainer.setBackgroundColor(Color.BLACK);
            sceneContainer.getBackground().setAlpha(180);
        }
        else {
            sceneContainer.setBackgroundResource(R.drawable.rounded_rectangle);
        }

        // The panel is built only when none exists; as every close runs destroySceneOverlay, an
        // open normally gets a fresh PopupScene for the current type.
        if (optionsPanel == null) {
            optionsPanel = new PopupScene(mainActivity, type);
        }

        sceneContainer.addView(optionsPanel);

        sceneOverlayShown = true;

        final ViewGroup target = sceneContainer;
        // After the container's first layout pass, one relayout turns the new popup to the current
        // angle, the listener removes itself so it runs once, and a 100 ms scale from half size
        // about the centre plays. Both placement branches build the same animation.
        sceneContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                refreshLayout();

                target.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                Animation animation;
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
                String ui_placement_pref = sp.getString(PreferenceKeys.getUiPlacementPreferenceKey(), "ui_right");
                if (ui_placement_pref.equals("ui_right")) {
                    animation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                } else {
                    animation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                }

                animation.setDuration(100);
                target.setAnimation(animation);
        }});
    }

    View getAnchorView() {
        return this.anchorView;
    }

    /**
     * Same toggle pattern for the main ButtonPanel in popup_container: an open scene overlay is
     * closed first, and an open popup is closed and the call returns.
     */
    public void showPopupContainer() {
        hideSeekbarLayouts();
        final ViewGroup popupContainer = mainActivity.findViewById(R.id.popup_container);

        // Made visible before the toggle check; on the closing path hidePopup sets it back to
        // GONE.
        popupContainer.setVisibility(View.VISIBLE);

        if(isSceneOverlayShown()) {
            hideSceneOverlay();
            hideSeekbarLayouts();
            hideTopBar();
        }

        if (isPopupVisible()) {
            hidePopup();
            return;
        }

        if (mainActivity.getPreview().getCameraController() == null) {
            return;
        }

        hideExposureControls();
        mainActivity.getPreview().prepareForPopup();
        mainActivity.closePopup();

        popupContainer.setBackgroundColor(Color.BLACK);
        popupContainer.getBackground().setAlpha(180);

        if (popupPanel == null) {
            popupPanel = new ButtonPanel(mainActivity);
        }
        popupContainer.addView(popupPanel);
        this.popupVisible = true;

        popupContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                refreshLayout();
                popupContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Animation animation;
                // The popup grows from zero size, pivoting on its right edge and on the top for
                // ui_right or the bottom for any other placement.
                float y = 0.0f;
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
                String ui_placement_pref = sp.getString(PreferenceKeys.getUiPlacementPreferenceKey(), "ui_right");
                if (ui_placement_pref.equals("ui_right")) {
                    y = 0.0f; // align with top
                } else {
                    y = 1.0f; // align with bottom
                }
                // ScaleAnimation(float fromX, float toX, float fromY, float toY, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue)
                animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, y);
                animation.setDuration(100);
                popupContainer.setAnimation(animation);
            }});
    }

    public UiPlacement getUiPlacement() {
        return this.uiPlacement;
    }

    /**
     * Placement choices that readUiPlacement derives from preference_ui_placement.
     */
    enum UiPlacement {
        UIPLACEMENT_RIGHT,
        UIPLACEMENT_LEFT,
        UIPLACEMENT_TOP
    }

    /**
     * Acts only with an ISO range and an open exposure panel. A button is marked selected when its
     * text equals the label PopupScene gives the stored ISO. If none matches and ISO is not auto,
     * the button at selectedIsoIndex, the minimum-ISO one, is marked instead, e.g. for a stored
     * value that has no button of its own.
     */
    public void updateIsoSelection() {
        if (mainActivity.getPreview().supportsIsoRange() && isExposureUiOpen()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
            String currentIso = sp.getString("preference_iso", "auto");
            Log.d("MainUI", "current_iso: " + currentIso);
            boolean isoSelected = false;
            for(View v : isoButtons) {
                Button button = (Button) v;
                // A button matches when its text is the label of the stored value.
                if(("" + button.getText()).equals(PopupScene.getButtonLabel("ISO", currentIso))) {
                    isoSelected = true;
                    ButtonPanel.setButtonSelected(
                            button,
                            true
                    );
                } else {
                    ButtonPanel.setButtonSelected(
                            button,
                            false
                    );
                }
            }

            if(!isoSelected && !currentIso.equals("auto") && selectedIsoIndex >= 0 && selectedIsoIndex < isoButtons.size()) {
                ButtonPanel.setButtonSelected(
                        (Button) isoButtons.get(selectedIsoIndex),
                        true
                );
            }
        }
    }

    public int getButtonRotation() {
        return buttonRotation;
    }

    public boolean isUiHidden() {
        return this.uiHidden;
    }

    /**
     * True when any of six manual or exposure layouts is VISIBLE; GONE and INVISIBLE both count as
     * closed.
     */
    public boolean isExposureUiOpen() {
        int isoButtonsLayout = mainActivity.findViewById(R.id.iso_list_buttons_layout).getVisibility();
        int manualISO = mainActivity.findViewById(R.id.manual_iso_seekbar_layout).getVisibility();
        int manualShutter = mainActivity.findViewById(R.id.manual_shutter_seekbar_layout).getVisibility();
        int expSeekBarLayout = mainActivity.findViewById(R.id.exposure_seekbar_layout).getVisibility();
        int manualFocusLayout = mainActivity.findViewById(R.id.focus_seekbar_layout).getVisibility();
        int manualWbLayout = mainActivity.findViewById(R.id.manual_white_balance_container).getVisibility();
        return isoButtonsLayout == View.VISIBLE || manualISO == View.VISIBLE || manualShutter == View.VISIBLE || expSeekBarLayout == View.VISIBLE || manualFocusLayout == View.VISIBLE || manualWbLayout == View.VISIBLE;
    }

    public boolean isPopupVisible() {
        return this.popupVisible;
    }

    /**
     * Always runs the full relayout, including every control rotation.
     */
    public void refreshLayout() {
        this.relayout(false);
    }

    /**
     * Returns true when the key was consumed. The volume keys and three media keys share one
     * handler driven by preference_volume_keys; the camera, focus, menu and zoom keys have fixed
     * actions; any other key returns false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP: {
                // The held state is recorded before any early return, so onKeyUp can always clear
                // it.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                    volumeUpPressed = true;
                else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                    volumeDownPressed = true;

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);

                String string_volume_keys = sp.getString("preference_volume_keys", "volume_take_photo");
                // Media keys only act like volume keys while a wired headset is plugged in
                if ((keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_STOP)
                        && !string_volume_keys.equals("volume_take_photo")) {
                    // With volume_take_photo the media keys take a photo even with no headset; for
                    // the other modes they need a wired headset, else the key is left unhandled.
                    AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager == null || !audioManager.isWiredHeadsetOn())
                        return false;
                }

                switch (string_volume_keys) {
                    case "volume_focus":
                        // Both volume keys held together take a photo. Alone in manual focus, up
                        // moves focus distance by -1 and down by +1; otherwise only the first down
                        // event, where down time equals event time, requests autofocus, and not
                        // while one is already running.
                        if (volumeUpPressed && volumeDownPressed) {
                            mainActivity.takePicture(false);
                        } else if(mainActivity.getPreview().getCurrentFocusValue() != null && mainActivity.getPreview().getCurrentFocusValue().equals("focus_mode_manual2")) {
                            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                                mainActivity.changeFocusDistance(-1);
                            } else {
                                mainActivity.changeFocusDistance(1);
                            }
                        } else {
                            if(event.getDownTime() == event.getEventTime())
                                if(!mainActivity.getPreview().isFocusInProgress())
                                    mainActivity.getPreview().requestAutoFocus();
                        }
                        break;
                    case "volume_zoom":
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                            mainActivity.zoomIn();
                        } else {
                            mainActivity.zoomOut();
                        }
                        break;
                    case "volume_take_photo":
                        mainActivity.takePicture(false);
                        break;
                    // Changes ISO when it is manual and the preview has a range, exposure
                    // compensation otherwise; with a manual ISO but no range the key does nothing
                    // yet is still consumed.
                    case "volume_exposure":
                        if(mainActivity.getPreview().getCameraController() != null) {
                            String iso = sp.getString("preference_iso", "auto");
                            Log.d("MainUI", "ISO Get " + iso);
                            boolean manual_iso = !iso.equals("auto");
                            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                                if (manual_iso) {
                                    if(mainActivity.getPreview().supportsIsoRange())
                                        mainActivity.changeIso(1);
                                } else {
                                    mainActivity.changeExposure(1);
                                }
                            } else {
                                if (manual_iso) {
                                    if(mainActivity.getPreview().supportsIsoRange())
                                        mainActivity.changeIso(-1);
                                } else {
                                    mainActivity.changeExposure(-1);
                                }
                            }
                        }
                        break;
                    // Flips the stored auto-stabilise flag, toasts the new state, refreshes the
                    // overlay and closes the popup; unsupported devices only get a toast.
                    case "volume_auto_stabilise":
                        if(mainActivity.supportsAutoStabilise()) {
                            boolean auto_stabilise = !sp.getBoolean("preference_auto_stabilise", false);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("preference_auto_stabilise", auto_stabilise);
                            editor.apply();

                            String toast_string = mainActivity.getResources().getString(R.string.preference_auto_stabilise) + ": " + mainActivity.getResources().getString(auto_stabilise ?  R.string.on : R.string.off);
                            mainActivity.getPreview().showToast(
                                    null,
                                    toast_string
                            );

                            mainActivity.getApplicationInterface().getOverlay().refresh();
                            destroyPopup();
                        } else {
                            mainActivity.getPreview().showToastRes(
                                    null,
                                    R.string.auto_stabilise_not_supported
                            );
                        }
                        break;
                    case "volume_really_nothing":
                        break;
                    // An unlisted mode string leaves the key unhandled.
                    default:
                        return false;
                }
                return true;
            }
            // A first press takes a photo. Repeats from holding the key fall into the focus case,
            // where down time no longer equals event time, so they are consumed with no further
            // action.
            case KeyEvent.KEYCODE_CAMERA:
                if (event.getRepeatCount() == 0) { // ignore repeats while the key is held down
                    mainActivity.takePicture(false);
                    return true;
                }
                // a held camera key is handled like the focus key
            case KeyEvent.KEYCODE_FOCUS:
                if (event.getDownTime() == event.getEventTime() && !mainActivity.getPreview().isFocusInProgress()) {
                    mainActivity.getPreview().requestAutoFocus();
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                mainActivity.openSettings();
                return true;
            case KeyEvent.KEYCODE_ZOOM_IN:
                mainActivity.zoomIn();
                return true;
            case KeyEvent.KEYCODE_ZOOM_OUT:
                mainActivity.zoomOut();
                return true;
        }
        return false;
    }

    /**
     * Clears the held flags that onKeyDown set; other keys are ignored.
     */
    public void onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            volumeUpPressed = false;
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            volumeDownPressed = false;
    }

    /**
     * Accepts a new angle only when the reading differs from the stored one by more than 60
     * degrees around the circle, then rounds it to the nearest quarter turn. With 0 stored: 350
     * folds to a difference of 10 and is ignored; 290 differs by 70 and becomes (335 / 90) * 90 =
     * 270; 100 becomes 90; a reading of exactly 300 differs by 60 and is ignored.
     */
    public void onOrientationChanged(int orientation) {
        if(orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
            return;

        int diff = Math.abs(orientation - this.orientation);

        if(diff > 180)
            diff = 360 - diff;

        if(diff > 60) {
            orientation = ((orientation + 45) / 90 * 90) % 360;
            if(orientation != this.orientation) {
                this.orientation = orientation;
                // animatingRotation is true only around this synchronous refreshLayout, so turns
                // caused by the device animate while any other relayout snaps.
                this.animatingRotation = true;
                this.refreshLayout();
                this.animatingRotation = false;
            }
        }
    }
}
