/*
 * Runs a camera capture screen that previews through a SurfaceView, sets up an encode session, and
 * streams to a server chosen in a settings sheet, while subclasses supply the transport and react
 * through abstract hooks. Control starts in onResume, which creates a fresh surface; that
 * surface's creation triggers the permission check, then the session setup that installs encoder
 * callbacks and starts the preview. A record tap waits for a GPS fix, reads host, stream port and
 * device name from AppParams, and starts the transport. Transport events come back as
 * Bundle-tagged messages that handleMessage processes on the main thread, and settings are checked
 * and pending actions run when the sheet collapses.
 */
package com.evtelix.mobile.stream.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtelix.mobile.server.ServerStatusData;
import com.evtelix.mobile.stream.AppParams;
import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.R;
import com.evtelix.mobile.stream.codec.MediaEncoderException;
import com.evtelix.mobile.stream.codec.ProfileSettings;
import com.evtelix.mobile.stream.codec.video.CameraManager;
import com.evtelix.mobile.stream.location.GeoLocationManager;
import com.evtelix.mobile.stream.net.Address;
import com.evtelix.mobile.stream.net.Connection;
import com.evtelix.mobile.stream.net.ConnectivityUtil;
import com.evtelix.mobile.stream.permission.PermissionHelper;
import com.evtelix.mobile.stream.props.PropertyStore;
import com.evtelix.mobile.stream.settings.ProfileBuffer;
import com.evtelix.mobile.stream.transport.ErrorStatus;
import com.evtelix.mobile.stream.transport.Instrumentation;
import com.evtelix.mobile.stream.transport.SessionInfo;
import com.evtelix.mobile.stream.transport.StreamTransport;
import com.evtelix.mobile.stream.ui.debug.DebugUi;
import com.evtelix.mobile.stream.util.Utilities;
import com.google.android.gms.common.images.Size;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import it.sephiroth.android.library.tooltip.Tooltip;
import talmedex.animatedbg.AnimationUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The activity is its own Handler.Callback for mViewHandler, the callback for every preview
 * surface it creates, and the listener for devices picked in the chooser dialog.
 */
public abstract class CapturableActivity extends AppCompatActivity implements Handler.Callback, SurfaceHolder.Callback, DeviceChooserDialogFragment.DeviceChooserDialogListener {
    private static final String TAG = "CapturableActivity";

    /**
     * When false, debug() returns early and no instrumentation listener is attached to the
     * transport, so the stats panel gets no live data.
     */
    protected boolean mDebug = true;
    protected EditText mConnectionAddressInput;
    protected EditText mConnectionPortInput;
    /**
     * PropertyStore key for every host typed at device selection, kept as one string with each
     * entry followed by ';' and appended to by onDeviceSelected.
     */
    protected static final String CONNECTION_ADDRESSES_LIST_KEY = "connection_addresses_list";
    /**
     * PropertyStore key for the quality id picked in the resolution list; reading it back as -1
     * means nothing was picked, and getQualityProfile then falls back to the camera's high
     * profile.
     */
    protected static final String QUALITY_PROFILE_KEY = "qualityProfileKey";
    /**
     * When true during onCreate, the settings view is placed in the full-screen container and no
     * BottomSheetBehavior is created, so every bottom-sheet method here returns without acting.
     */
    protected boolean mIsFulsCreenSettings = false;


    /**
     * Holds what onBuildStreaTransportInstance returned; true demands a transport and, at the end
     * of setup, also marks the session as ready for streaming.
     */
    private boolean mShouldConfigEncodeSession;
    private EncodeSession<?> mEncodeSession;

    private BroadcastReceiver mBatInfoReceiver;
    private boolean isTimerShown = false;

    /**
     * Copied from mShouldConfigEncodeSession at the end of setup. While false, a record tap reruns
     * the permission check and setup, and quality changes are only stored, not applied.
     */
    private boolean mIsEncodeSessionSetupDone;
    private TextView mTimerInfoText;
    private RippleView mRippleView;
    private TextView mMessageInfoText;



    private ProgressButton mRecordButton;
    private View mPictureButton;
    private ScreenButtonWrapper mFlashScreenButtonWrapper;
    private ScreenButtonWrapper mSettingsScreenButtonWrapper;
    private ScreenButtonWrapper mStatsScreenButtonWrapper;
    private ScreenButtonWrapper mSwitchCameraButtonWrapper;
    private ScreenButtonWrapper mMenuExpandScreenButton;
    private FrameLayout mScreenItemsContainer;
    /**
     * Guards unregisterReceiver, because registerNetworkBroadcast skips registration when there is
     * no NetworkInfo.
     */
    private boolean mDidRegisteredNetworkBroadcast;
    /**
     * Makes the ready-to-stream tooltip appear at most once for this activity instance.
     */
    private boolean mDidShowStreamMessage;
    /**
     * Network state seen at registration; the first connectivity broadcast that still reports it
     * is swallowed instead of being treated as a change.
     */
    private NetworkInfo.State mInitialConnectivityState;

    private static final String STATE_KEY = "state";
    private static final String MESSAGE_TYPE_KEY = "type";

    /**
     * Both error keys hold the same string; each message carries only one of them, and
     * handleMessage reads the serialized exception rather than this text.
     */
    private static final String STATUS_STREAM_ERROR_KEY = "description";
    private static final String STATUS_AUTH_ERROR_KEY = "description";

    /**
     * These ids travel in the message Bundle under MESSAGE_TYPE_KEY, not in Message.what, and
     * handleMessage switches on that Bundle value.
     */
    private static final int STATUS_INSTRUMENTATION_UPDATE_ID = 1;
    private static final int STATUS_CONNECTION_STATE_UPDATE_ID = 2;
    private static final int STATUS_STREAM_ERROR_ID = 3;
    private static final int STATUS_AUTH_ERROR_ID = 6;
    private static final int STATUS_STREAM_UPDATE_ID = 5;

    public static boolean isInstrumentTest = false;

    private StreamTransport mStreamTransport;
    protected DebugUi mDebugUi;

    /**
     * Read at the end of session setup; when false the preview is not started automatically, so it
     * must be set before the surface is created.
     */
    private boolean mShouldStartPreview = true;


    private BottomSheetBehavior<View> mBottomSheetBehavior;
    private LinearLayoutManager mLinearLayoutManager;
    private ResAdapter mResolutionsAdapter;
    private RecyclerView mResolutionRecyclerView;
    private View mResolutionSettingCover;
    /**
     * Anchor for the one-time ready-to-stream tooltip; without one set by a subclass, the tooltip
     * is skipped but still counted as shown.
     */
    private View mReadyToStreamTooltipAnchor;

    private NetworkBroadcastReceiver mNetworkBroadcastReceiver;
    private ConnectivityUtil mConnectivityUtil;
    private GeoLocationManager mGeoLocationManager;
    private AspectFrameLayout mAspectLayout;
    private SurfaceView mSurfaceView;
    /**
     * Created in onCreate on the main thread with this activity as its callback, so posted
     * runnables and sent messages all run on the UI thread.
     */
    private Handler mViewHandler;
    private EditText mDeviceSelectionName;
    /**
     * Kept so validateAndSetDeviceName can detach it while writing the field from code.
     */
    private TextWatcher mDeviceNameTextWatcher;
    /**
     * Action queued by showConnectionSettingsIfNeeded; it runs once, when the sheet collapses with
     * valid settings, and is then cleared.
     */
    private Runnable mPendingSettingsOkAction;
    private SeekBar mQualityPctSeekBar;
    private TextView mDevicePasswordText;
    /**
     * Set by onNetworkChanged so that the next onPreviewStopped callback starts the preview again;
     * shutdown clears it so a paused screen does not restart.
     */
    private boolean mHasPendingStart;
    private LinearLayout mVoiceContainer;
    private ImageView mVoiceIcon;
    private CaptureMode mCaptureMode;
    /**
     * The surface being replaced; it stays in the layout until the new preview reports that it
     * started, and is removed then.
     */
    private SurfaceView mPreviousSurfaceView;
    private ObjectAnimator mTimerRecBlinkAnim;
    /**
     * Time of the last bytes read from the server; 0 means nothing has arrived yet, and the voice
     * indicator then stays as it is.
     */
    private long mLastReadFromServerInMillis = 0;

    /**
     * Stays null until a subclass calls setStreamTransport, so callers that run before setup must
     * handle null.
     */
    protected StreamTransport<?> getStreamTransport(){
        return mStreamTransport;
    }

    /**
     * Subclasses must call this inside onBuildStreaTransportInstance when it returns true, because
     * setup reads getStreamTransport right after that call and throws if it is still null.
     */
    protected void setStreamTransport(StreamTransport<?> transport) {
        mStreamTransport = transport;
    }

    /**
     * Chooses which controls configForCaptureMode shows and which EncodeSession mode startPreview
     * asks for.
     */
    public enum CaptureMode {
        PHOTO, VIDEO;

        public static final String KEY = "capture_mode";
    }


    /**
     * Location callbacks that drive a stream start: the first fix releases the record button and
     * starts streaming, and later fixes only update the transport's coordinate.
     */
    final GeoLocationManager.GeoManagerLister mGeoManagerListener = new GeoLocationManager.GeoManagerLister() {
        @Override
        public void onLocationDetermined(final Location location) {
            Log.d(TAG, "Location: "+location);
            // Clears the acquiring-GPS message shown by onRecordButtonClick before the start
            // attempt begins.
            setInfoText(ScreenMessageType.CLEAR, null, true);
            mRecordButton.setEnabled(true);
            // From here the start path checks the stored server settings and opens the sheet
            // instead of streaming when any is missing.
            verifyConfAndStartStreaming(location);

        }

        @Override
        public void onLocationUpdate(final Location location) {
            Log.d(TAG, "Location updated: "+location);
            // The coordinate update is handed to UiUtils.runOnThread instead of being called
            // inline from the location callback.
            UiUtils.runOnThread(new Runnable() {
                @Override
                public void run() {
                    getStreamTransport().updateCoordinate(location);
                }
            });
        }
    };

    /**
     * Created at field initialization, so it is bound to the looper of the thread that builds the
     * activity; it only schedules the message auto-hide.
     */
    private Handler mInfoHandler = new Handler();
    /**
     * Fades out the info message; setInfoText cancels it first so that a newer message is not
     * hidden by an older timer.
     */
    private Runnable mMessageInfoCleaner = new Runnable() {
        @Override
        public void run() {
            ProgressButton.hideAnimated(mMessageInfoText);

        }
    };
    /**
     * Set by every stop and error path so the timer loop stops on its next tick even if the
     * transport still reports running.
     */
    private boolean mAbortTimer;

    /**
     * Self-rescheduling clock: each run updates the timer text and voice indicator and posts
     * itself again 1000 ms later. It is first posted when the transport reports onStart.
     */
    Runnable mTimerUpdater = new Runnable() {
        @Override
        public void run() {

            // Both conditions are checked on every tick; once either fails the runnable is not
            // posted again, so a new stream must post it afresh.
            if (!mAbortTimer && mStreamTransport.isRunning()) {
                CapturableActivity.this.onTimerUpdate();
                mViewHandler.postDelayed(this, 1000);
            }
        }
    };
    private PermissionHelper mPermissionHelper = new PermissionHelper();

    /**
     * Builds the views, buttons and menus, then places the settings view in a bottom sheet or in
     * the full-screen container depending on the conf_mode extra or mIsFulsCreenSettings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        mVoiceContainer = findViewById(R.id.voice_indicator_container);
        mVoiceIcon = findViewById(R.id.voice_icon);
        // The background is the frame animation that showVoiceIndicator later casts to
        // AnimationDrawable and starts.
        mVoiceIcon.setBackgroundResource(R.drawable.voice_speech_animation_bg);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mNetworkBroadcastReceiver = new NetworkBroadcastReceiver();
        // Created here, on the main thread, with this activity as callback, so handleMessage runs
        // on the UI thread.
        mViewHandler = new Handler(this);
        mScreenItemsContainer = findViewById(R.id.screen_items_container);
        mRippleView = findViewById(R.id.rippleView);
        mAspectLayout = findViewById(R.id.aspect_layout);

        // CENTER_CROP makes the preview fill the frame and crops whatever falls outside the aspect
        // ratio set by setVideoResolution.
        mAspectLayout.setScaleType(AspectFrameLayout.ScaleType.CENTER_CROP);

        mConnectivityUtil = new ConnectivityUtil(getBaseContext());
        mMessageInfoText = findViewById(R.id.message_info_text);

        mSwitchCameraButtonWrapper = createScreenButton(R.id.camera_switch_button);
        mSwitchCameraButtonWrapper.setIconTintDeselected(android.R.color.white);
        mSwitchCameraButtonWrapper.setToggle(false);
        mSwitchCameraButtonWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button stays disabled until the ripple has faded after the switch, which
                // blocks a second switch while the first is running.
                mSwitchCameraButtonWrapper.setEnabled(false);

                // Animating Ripple View
                mRippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                    @Override
                    public void onComplete(RippleView r) {
                        // The switch runs only after the ripple completes, and is posted to
                        // mViewHandler so it happens on the UI thread.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                onSwitchCamera();

                                ObjectAnimator anim = ObjectAnimator.ofFloat(mRippleView, "alpha", 0);
                                anim.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        mRippleView.reset();
                                        mRippleView.setAlpha(1);
                                        mSwitchCameraButtonWrapper.setEnabled(true);
                                    }
                                });
                                // The ripple fades out 800 ms after the switch starts; only at the
                                // end is it reset, made opaque again and the button re-enabled.
                                anim.setStartDelay(800);
                                anim.start();

                            }
                        };
                        mViewHandler.post(runnable);
                    }
                });
                // Rotating the switch icon
                mSwitchCameraButtonWrapper.getImageView().setRotation(0);
                // Resetting to 0 and animating to -360 gives one full counterclockwise turn on
                // every tap instead of stopping at the previous angle.
                final ObjectAnimator anim = ObjectAnimator.ofFloat(mSwitchCameraButtonWrapper.getImageView(), "rotation", -360);

                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                    }
                });

                anim.start();
                // The ripple starts at the button's centre, and its completion listener set above
                // carries out the actual camera switch.
                mRippleView.animateRipple(mSwitchCameraButtonWrapper.getCenterX(), mSwitchCameraButtonWrapper.getCenterY());
            }
        });
        mMenuExpandScreenButton = createScreenButton(R.id.menu_expand_button);
        mSettingsScreenButtonWrapper = createScreenButton(R.id.settings_switch_button);
        mFlashScreenButtonWrapper = createScreenButton(R.id.flash_switch_button);
        mFlashScreenButtonWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Assumes the encode session exists; the flash button only becomes visible once a
                // preview has started and the camera reports a flash.
                getEncodeSession().toggleFlash();
            }
        });
        mTimerInfoText = findViewById(R.id.timer_info_text);

        mRecordButton = findViewById(R.id.init_stream_button);
        mRecordButton.hideRecordSign(false);
        mRecordButton.setOnClickListener(new View.OnClickListener() {

            boolean show = false;

            @Override
            public void onClick(View v) {
                // Starts, stops or sets up streaming, depending on setup state and whether the
                // transport is running.
                onRecordButtonClick();
                show = !show;

            }
        });

        mStatsScreenButtonWrapper = createScreenButton(R.id.stats_switch_button);
        mStatsScreenButtonWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the opposite of the panel's current visibility, so the same tap
                // shows and hides it.
                setStatsVisible(findViewById(R.id.debug_container).getVisibility() != View.VISIBLE);
            }
        });
        // Restores the panel visibility saved in AppParams: a simulated click toggles it from
        // hidden to visible.
        if(AppParams.isScreenVisible())
            mStatsScreenButtonWrapper.performClick();

        // Runs after the settings and stats wrappers exist, since it reads those buttons to
        // animate them.
        configVideoFloatingMenu();

        mPictureButton = findViewById(R.id.picture_button);
        mPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraManager cameraManager = getEncodeSession().getCameraManager();
                // Capture orientation is set from the activity's current rotation just before each
                // shot.
                cameraManager.setCameraCaptureOrientation(CapturableActivity.this);

                cameraManager.takePicture(new CameraManager.CameraManagerPhotoListener() {
                    @Override
                    public void onPictureTaken(final byte[] data) {

                        com.evtelix.mobile.log.Log.d(TAG, "Picture taken");

                        // Raw picture bytes go to the onPictureTaken hook, which does nothing
                        // unless a subclass overrides it.
                        CapturableActivity.this.onPictureTaken(data);

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {

                            }
                        };

                        getViewHandler().post(runnable);

                    }
                });

            }
        });

        // The location manager that feeds mGeoManagerListener when a stream start waits for a fix.
        mGeoLocationManager = new GeoLocationManager(this);

        Intent intent = getIntent();

        initDebugUi();
        // The conf_mode extra "fullscreen" has the same effect as mIsFulsCreenSettings; any other
        // value or a missing extra uses the bottom sheet.
        if (mIsFulsCreenSettings || (intent.getStringExtra("conf_mode") != null && intent.getStringExtra("conf_mode").equals("fullscreen"))) {
            setupConfigurationSheet(true);
        } else {
            setupConfigurationSheet(false);
        }
    }

    protected View getPictureButton(){
        return mPictureButton;
    }

    /**
     * PHOTO hides the timer and stats button and shows the picture button; VIDEO hides the picture
     * controls and shows the record button. The mode is stored for startPreview.
     */
    protected void configForCaptureMode(CaptureMode captureMode){
        mCaptureMode = captureMode;
        if (captureMode == CaptureMode.PHOTO) {
            mTimerInfoText.setVisibility(View.GONE);
            mStatsScreenButtonWrapper.setVisibility(View.GONE);
            findViewById(R.id.picture_button_container).setVisibility(View.VISIBLE);
            findViewById(R.id.stream_button_container).setVisibility(View.GONE);
        } else if(captureMode == CaptureMode.VIDEO){
            mPictureButton.setVisibility(View.GONE);
            findViewById(R.id.picture_button_container).setVisibility(View.GONE);
            findViewById(R.id.stream_button_container).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Also saves the choice in AppParams so that onCreate can restore it next time.
     */
    public void setStatsVisible(boolean visible) {
        findViewById(R.id.debug_container).setVisibility(visible ? View.VISIBLE : View.GONE);
        AppParams.setScreenVisisble(visible);
    }

    public ScreenButtonWrapper getSettingsScreenButtonWrapper() {
        return mSettingsScreenButtonWrapper;
    }

    public ScreenButtonWrapper getMenuExpandScreenButton() {
        return mMenuExpandScreenButton;
    }

    protected ScreenButtonWrapper getSwitchCameraButton() {
        return mSwitchCameraButtonWrapper;
    }

    public ProgressButton getRecordButton() {
        return mRecordButton;
    }

    /**
     * Walks the tree depth-first and sets every descendant; the group passed in keeps its own
     * enabled state.
     */
    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }

    protected FrameLayout getScreenItensContainer() {
        return mScreenItemsContainer;
    }

    /**
     * Read only in concludeEncodeSessionSetup, so it has to be set before the surface is created
     * to affect the next setup.
     */
    public void setShouldStartPreview(boolean shouldStartPreview) {
        mShouldStartPreview = shouldStartPreview;
    }

    public EncodeSession getEncodeSession() {
        return mEncodeSession;
    }

    /**
     * Wires the expand button to slide the settings and stats buttons out below it and back, while
     * fading them in and out.
     */
    private void configVideoFloatingMenu() {
        final View expandButton = findViewById(R.id.menu_expand_button);
        final View settingsButton = findViewById(R.id.settings_switch_button);
        final View debugButton = findViewById(R.id.stats_switch_button);

        final ScreenButtonWrapper expandButtonScreen = createScreenButton(R.id.menu_expand_button);

        // Both buttons start invisible and at translation 0, which is also the value that marks
        // the menu as closed.
        settingsButton.setAlpha(0);
        debugButton.setAlpha(0);

        expandButtonScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);

                int margin = UiUtils.dipToPixels(getBaseContext(), 18);

                // The menu counts as closed while the settings button sits at translationY 0, so
                // the state is read from the view and not kept in a field.
                boolean show = settingsButton.getTranslationY() == 0;
                if (show) {
                    ObjectAnimator settingsAnim = ObjectAnimator.ofFloat(settingsButton, "alpha", 1f).setDuration(50);
                    settingsAnim.start();
                    ObjectAnimator debugAnim = ObjectAnimator.ofFloat(debugButton, "alpha", 1f).setDuration(50);
                    debugAnim.start();
                    // Settings goes one margin below the expand button's bottom edge; stats goes
                    // below that by the settings button's height plus a second margin.
                    ObjectAnimator moveSettings = ObjectAnimator.ofFloat(settingsButton, "translationY", expandButton.getBottom() + margin);
                    moveSettings.start();
                    ObjectAnimator moveDebugButton = ObjectAnimator.ofFloat(debugButton, "translationY", expandButton.getBottom() + settingsButton.getHeight() + margin * 2);
                    moveDebugButton.start();


                    // Turns the expand icon 45 degrees when opening and swaps its image as the
                    // turn starts.
                    ObjectAnimator expandButtonAnim = ObjectAnimator.ofFloat(expandButton, "rotation", 45f);
                    expandButtonAnim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);

                            expandButtonScreen.getImageView().setImageResource(R.drawable.ic_add_black_24dp);
                        }
                    });
                    expandButtonAnim.start();

                } else {
                    ObjectAnimator moveSettings = ObjectAnimator.ofFloat(settingsButton, "translationY", 0f);
                    moveSettings.start();

                    ObjectAnimator moveDebugButton = ObjectAnimator.ofFloat(debugButton, "translationY", 0f);
                    moveDebugButton.start();

                    ObjectAnimator expandButtonAnim = ObjectAnimator.ofFloat(expandButton, "rotation", 0f);
                    expandButtonAnim.start();


                    // Closing fades both buttons over 100 ms after a 200 ms delay, so they slide
                    // back before they disappear.
                    int delay = 100;

                    AnimatorSet animatorSet = new AnimatorSet();

                    animatorSet
                            .play(ObjectAnimator.ofFloat(settingsButton, "alpha", 0f))
                            .with(ObjectAnimator.ofFloat(debugButton, "alpha", 0f));
                    animatorSet.setStartDelay(delay * 2);
                    animatorSet.setDuration(delay);
                    animatorSet.start();
                }


            }
        });


    }

    private void setTimeText(String text) {
        mTimerInfoText.setText(text);
    }

    /**
     * Shows or hides the timer strip by fading its alpha while the centre view's width grows or
     * shrinks by 25 px per layout pass. Repeated calls with the same value return at once.
     */
    protected void showTimer(boolean show) {
        if (isTimerShown == show) {
            return;
        } else {
            isTimerShown = show;
        }

        final View containerView = findViewById(R.id.timerContainerView);
        final View centerView = findViewById(R.id.timerCenterView);
        final View recordLED = findViewById(R.id.record_led_view);
        // The blink animation of the record LED is restarted on every real show or hide change,
        // after a 1000 ms start delay.
        if(mTimerRecBlinkAnim != null)
            mTimerRecBlinkAnim.cancel();

        recordLED.setAlpha(1f);
        mTimerRecBlinkAnim = AnimationUtils.blink(recordLED, AnimationUtils.Time.forStartDelay(1000));

        float targetAlpha = show ? 1f : 0f;
        // Leaves before animating when the container's alpha already has the target, even though
        // the LED blink was already restarted.
        if (containerView.getAlpha() == targetAlpha) {
            return;
        }

        ObjectAnimator anim;
        if (show) {
            anim = ObjectAnimator.ofFloat(containerView, "alpha", targetAlpha);
            anim.setDuration(100);
            // The current width is captured as the target, then the width is set to 0 so the
            // growth starts from nothing.
            final ViewGroup.LayoutParams params = centerView.getLayoutParams();
            final int width = centerView.getWidth();
            params.width = 0;
            centerView.requestLayout();

            anim.addListener(new AnimatorListenerAdapter() {


                @Override
                public void onAnimationStart(Animator animation) {

                    // Grows the center view step by step back to its original width
                    containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewGroup.LayoutParams params = centerView.getLayoutParams();
                            // Each layout pass adds up to 25 px and asks for another pass. A
                            // target of 120 px grows 1, 26, 51, 76, 101, 120 and then the listener
                            // removes itself.
                            int delta = Math.min(25, width - params.width);
                            params.width += delta;
                            centerView.requestLayout();
                            if (params.width >= width) {
                                containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
                    // The one-pixel bump forces the first layout pass that starts the growing
                    // listener; without it nothing would run it.
                    centerView.getLayoutParams().width += 1;
                    centerView.requestLayout();
                }
            });
        } else {
            anim = ObjectAnimator.ofFloat(containerView, "alpha", targetAlpha);
            anim.setDuration(200);
            // Hiding waits 200 ms and then fades over 200 ms, giving the shrink passes time to run
            // first.
            anim.setStartDelay(200);


            containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewGroup.LayoutParams params = centerView.getLayoutParams();

                    // From 120 px the passes go 119, 94, 69, 44, 19, then -6 ends the loop with
                    // the listener removed and no further layout request.
                    params.width -= 25;

                    if (params.width <= 0) {
                        containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }

                    centerView.requestLayout();
                }
            });

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewGroup.LayoutParams params = centerView.getLayoutParams();
                    // WRAP_CONTENT gives the view its natural width back once it has faded out.
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    centerView.requestLayout();
                }
            });
            // As when showing, the one-pixel change forces the first layout pass that starts the
            // shrinking listener.
            centerView.getLayoutParams().width -= 1;
            centerView.requestLayout();

        }

        anim.start();
    }


    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    protected Handler getViewHandler() {
        return mViewHandler;
    }

    /**
     * Applies only once the device has been profiled and a preview is running; it then resets the
     * camera's display orientation and the aspect ratio for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!EncodeSession.isProfiled(getBaseContext())) {
            return;
        }

        if (getEncodeSession() != null && getEncodeSession().isPreviewing()) {
            getEncodeSession().setCameraDisplayOrientation(this);

            ProfileSettings profile = getEncodeSession().getCurrentProfile();

            mAspectLayout.setVideoResolution(profile.videoSettings.width, profile.videoSettings.height);
        }
    }


    /**
     * Replaces the preview surface: the old surface is released and remembered, and a new
     * SurfaceView is added with this activity as callback. Its creation later triggers
     * surfaceCreated and so a full permission check and session setup.
     */
    protected void createSurfaceView() {

        // The old view is kept in mPreviousSurfaceView so the preview-started callback can remove
        // it once the new surface is showing frames.
        if (mSurfaceView != null && mSurfaceView.getHolder() != null) {
            mPreviousSurfaceView = mSurfaceView;
            Surface surface = mPreviousSurfaceView.getHolder().getSurface();

            if (surface != null && surface.isValid()) {
                surface.release();
            }
        }

        mSurfaceView = new SurfaceView(this);
        mSurfaceView.getHolder().addCallback(this);

        // When the subclass hides the preview layer, the camera still gets a surface, but only 2 x
        // 2 pixels in size.
        int w = isPreviewLayerVisible() ? FrameLayout.LayoutParams.MATCH_PARENT : 2;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, w);
        params.gravity = Gravity.CENTER;
        mAspectLayout.addView(mSurfaceView, params);

    }

    /**
     * Stops location updates and removes both broadcast receivers registered in onStart; the
     * battery receiver is nulled so it cannot be unregistered twice.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mGeoLocationManager != null) {
            mGeoLocationManager.stopLocationManager();
        }

        unregisterNetworkBroadcast();

        if (mBatInfoReceiver != null) {
            unregisterReceiver(mBatInfoReceiver);
            mBatInfoReceiver = null;
        }
    }

    /**
     * Registers a battery receiver that shows the charge level in the debug panel, and the network
     * receiver.
     */
    @Override
    public void onStart() {
        super.onStart();

        mBatInfoReceiver = new BroadcastReceiver() {
            // Starts at -1 so the first broadcast always updates the label.
            private int lastLevel = -1;

            @Override
            public void onReceive(Context context, Intent intent) {

                // A broadcast without EXTRA_LEVEL reads as 0 and is therefore shown in red.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                if (level == lastLevel) {
                    return;
                }
                // Below 20 percent the text turns red; for example 19 is red and 20 is white.
                if (level < 20) {
                    mDebugUi.batteryText.setTextColor(Color.RED);
                } else {
                    mDebugUi.batteryText.setTextColor(Color.WHITE);
                }

                mDebugUi.batteryText.setText(String.valueOf(level) + "%");

                com.evtelix.mobile.log.Log.d(TAG, "Battery level changed to " + level);
                lastLevel = level;
            }
        };
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        registerNetworkBroadcast();

    }

    /**
     * Every resume builds a new preview surface, and its creation restarts the whole setup chain.
     */
    @Override
    protected void onResume() {
        super.onResume();

        bootstrap();
    }

    /**
     * Remembers the current network state and registers for connectivity changes; with no
     * NetworkInfo at all nothing is registered and the flag stays false.
     */
    private void registerNetworkBroadcast() {
        NetworkInfo info = mConnectivityUtil.getNetworkInfo();
        if (info == null) {
            return;
        }

        mInitialConnectivityState = info.getState();
        registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mDidRegisteredNetworkBroadcast = true;
    }

    private void unregisterNetworkBroadcast() {
        if (mDidRegisteredNetworkBroadcast) {
            unregisterReceiver(mNetworkBroadcastReceiver);
            mDidRegisteredNetworkBroadcast = false;
        }
    }

    private void setTimerAborted(boolean aborted) {
        mAbortTimer = aborted;
    }

    /**
     * Pausing stops a running stream and the preview through shutdown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        shutdown(0);

    }

    /**
     * Releases the encode session; when there is a transport, its own session is released rather
     * than mEncodeSession.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The transport's session, or the screen's own one when it has no transport
        EncodeSession session = mStreamTransport != null ? mStreamTransport.getEncodeSession() : mEncodeSession;
        if (session != null) {
            session.release();
        }
    }


    private void bootstrap() {
        createSurfaceView();
    }


    /**
     * Aborts the timer loop, drops a pending preview restart, and stops the stream and the preview
     * if they are running. The reason argument is not read here.
     */
    protected void shutdown(int reason) {
        setTimerAborted(true);
        // Cleared before the preview stops, so the onPreviewStopped callback does not start it
        // again.
        mHasPendingStart = false;

        if (mStreamTransport != null && mStreamTransport.isRunning()) {
            mStreamTransport.stopStream();
        }

        if (getEncodeSession() != null && getEncodeSession().isPreviewing()) {
            getEncodeSession().stopPreview();
        }
    }

    /**
     * Pins the screen to its current orientation while a stream runs, so a rotation cannot change
     * the encoded frame. The mapping depends on whether the device's natural orientation is
     * landscape.
     */
    private void lockOrientation() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        int currentOrientation = getResources().getConfiguration().orientation;
        int orientation;

        // Rotation 0 or 180 in landscape, or 90 or 270 in portrait, means the device's natural
        // orientation is landscape; rotation 0 then maps to LANDSCAPE and 90 to REVERSE_PORTRAIT.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && (currentOrientation == Configuration.ORIENTATION_PORTRAIT)))
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        else {
            // For devices whose natural orientation is portrait: 0 maps to PORTRAIT, 90 to
            // LANDSCAPE, 180 to REVERSE_PORTRAIT and 270 to REVERSE_LANDSCAPE.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }
        }
        setRequestedOrientation(orientation);
    }

    /**
     * Called when encoding stops, so the screen follows the sensor again.
     */
    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    protected ScreenButtonWrapper createScreenButton(int resId) {
        View view = findViewById(resId);
        return new ScreenButtonWrapper(view);
    }


    /**
     * Until setup is done, a tap only reruns the permission check and setup. Afterwards it stops a
     * running stream, or starts the GPS wait that leads to a stream start.
     */
    protected void onRecordButtonClick() {

        if (!mIsEncodeSessionSetupDone) {
            checkPermissionsAndConfigStream();
            return;
        }

        if (mStreamTransport.isRunning()) {
            stopStreaming();
        }else {

            // With location services off, a dialog is shown and nothing starts.
            if(!checkGpsLocationAvailability())
                return;

            // Start Streaming
            mRecordButton.startIndeterminate();
            // The button stays disabled until the first location fix arrives, which blocks a
            // second start request.
            mRecordButton.setEnabled(false);

            // The message auto-hides after 1200 ms; the location callback clears it anyway when
            // the fix arrives.
            setInfoText(ScreenMessageDescription.acquiringGpsCoordInfo, true);
            mGeoLocationManager.startLocationManager(this, mGeoManagerListener);
        }
    }

    /**
     * Location is stopped in all cases; the transport is stopped only if it is running, and then
     * off the main thread.
     */
    protected void stopStreaming() {
        mGeoLocationManager.stopLocationManager();
        if (mStreamTransport != null && mStreamTransport.isRunning()) {
            setTimerAborted(true);

            // stopStream runs on a new thread so the UI thread does not wait for it; the stop is
            // reported back through the transport listener and the encoder callbacks.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    mStreamTransport.stopStream();
                }
            });
            t.start();
            setInfoText(ScreenMessageDescription.streamTerminatingInfo, true);
        }
    }

    /**
     * An unprofiled device only gets onDemandProfileDevice(true) and no session. Otherwise the
     * subclass is told with false, builds its transport, and setup continues with that transport,
     * or with none when it returned false.
     */
    private void beginEncodeSessionSetup() {
        if (!EncodeSession.isProfiled(getBaseContext())) {
            onDemandProfileDevice(true);
        } else {
            onDemandProfileDevice(false);
            mShouldConfigEncodeSession = onBuildStreaTransportInstance();
            concludeEncodeSessionSetup(mShouldConfigEncodeSession ? getStreamTransport() : null);
        }
    }

    /**
     * Takes the transport's encode session, or creates a standalone one when there is no
     * transport, then installs encoder callbacks, fills the resolution sheet, and schedules the
     * preview.
     */
    private void concludeEncodeSessionSetup(StreamTransport transport) {

        // A subclass that asked for streaming but never set a transport fails here at once instead
        // of later with a null transport.
        if(mShouldConfigEncodeSession && transport == null){
            throw new RuntimeException("Transport hans not been defined. Child classes must call setStreamTransport() during the onCreate() call");
        }


        if(transport != null){
            mStreamTransport = transport;
            mEncodeSession = mStreamTransport.getEncodeSession();
        }else {
            mEncodeSession = new EncodeSession<>(getBaseContext());
        }

        if (mStreamTransport != null) {
            // Each read from the server stamps the time, which prepareVoiceIndicator uses to show
            // or hide the voice indicator.
            mStreamTransport.setOnBytesReceivedListener(new StreamTransport.OnBytesReceivedListener() {
                @Override
                public void onBytesReceived(ByteBuffer buffer, boolean expectingMore) {
                    mLastReadFromServerInMillis = System.currentTimeMillis();
                }
            });
        }

        // The camera last chosen, stored in AppParams by onSwitchCamera, is applied before the
        // preview starts.
        int cameraId = AppParams.getCurrentCameraId();
        getEncodeSession().getCameraManager().setCameraId(cameraId);

        getEncodeSession().setCallback(new EncodeSession.Callback() {
            @Override
            public void onPreviewStarted(final ProfileSettings settings) {
                // The display orientation is set on the callback's thread; all view changes are
                // posted to the main thread.
                CapturableActivity.this.getEncodeSession().setCameraDisplayOrientation(CapturableActivity.this);
                mViewHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        mAspectLayout.setVideoResolution(settings.videoSettings.width, settings.videoSettings.height);

                        // The flash button is shown or hidden to match the active camera after
                        // every preview start.
                        if (!getEncodeSession().getCameraManager().hasFlash())
                            mFlashScreenButtonWrapper.setVisibility(View.GONE);
                        else
                            mFlashScreenButtonWrapper.setVisibility(View.VISIBLE);


                        if (!getEncodeSession().getCameraManager().hasFrontCamera()) {
                            mSwitchCameraButtonWrapper.setVisibility(View.GONE);
                        }

                        mDebugUi.streamResolutionText.setText(settings.videoSettings.width + " x " + settings.videoSettings.height);
                        // Reapplies the stored quality percentage, 50 if none was saved, once a
                        // preview is running.
                        int qualityPct = PropertyStore.getIntProp(getBaseContext(), "resolutionSeekBarProgress", 50);
                        setMasterQualityPct(qualityPct);

                        // Only now is the replaced surface removed, so the screen does not go
                        // blank while the new preview starts.
                        if (mPreviousSurfaceView != null) {
                            mAspectLayout.removeView(mPreviousSurfaceView);
                            mPreviousSurfaceView = null;
                        }

                        onPreviewStartedMainThread();
                    }

                });
            }

            @Override
            public void onEncoderConfigured(ProfileSettings settings) {

            }

            @Override
            public void onPreviewStopped() {
                mViewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Restarts the preview once after onNetworkChanged stopped it; the flag is
                        // cleared first so the restart happens only once.
                        if (mHasPendingStart) {
                            mHasPendingStart = false;
                            startPreview();
                        }
                    }
                });
            }

            @Override
            public void onEncodeStarted() {
                // Posted to the record button so the spinner stops and the orientation locks on
                // the UI thread.
                mRecordButton.post(new Runnable() {
                    @Override
                    public void run() {
                        mRecordButton.stopIndeterminate();
                        lockOrientation();
                    }
                });
            }

            @Override
            public void onEncodeStopped() {
                // When the encoder stops, the orientation is released and the stream stopped as
                // well.
                unlockOrientation();
                stopStreaming();
            }

            @Override
            public void onError(MediaEncoderException exception) {

                setInfoText(ScreenMessageType.ERROR, exception.getMessage(), false);

            }
        });

        // The subclass hook runs after callbacks are installed but before the preview is
        // scheduled.
        onConcludedSessionSetup();

        // Only a session built with a transport counts as ready for streaming; a preview-only
        // session leaves a record tap on the setup path.
        mIsEncodeSessionSetupDone = mShouldConfigEncodeSession;

        // The resolution list needs the session's camera type, so it is filled only after the
        // session exists.
        setupResolutionSheet();

        if (mShouldStartPreview) {
            initPreviewOnMainThread();
        }
    }

    /**
     * Starts the preview, makes sure the debug UI exists and reveals the screen controls 500 ms
     * later on the main thread.
     */
    private void initPreviewOnMainThread() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                startPreview();
                initDebugUi();

                findViewById(R.id.screen_items_container).setVisibility(View.VISIBLE);
            }
        };
        mViewHandler.postDelayed(runnable, 500);
    }

    protected void stopPreview(){
        if (getEncodeSession() != null) {
            getEncodeSession().stopPreview();
        }
    }

    protected void closeWithMessage(ScreenMessageDescription description, Class cls) {
        closeWithMessage(description.type, description.getMessage(this), cls);
    }

    /**
     * Does nothing while the activity is finishing or destroyed. Otherwise it starts cls in a
     * cleared new task with the message type and, if not null, the text as extras, which replaces
     * this screen.
     */
    protected void closeWithMessage(ScreenMessageType type, String message, Class cls) {


        if (isFinishing() || isDestroyed() ) {
            return;
        }

        Intent i = new Intent(this, cls);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("screenMessageType", type);
        if (message != null) {
            i.putExtra("message", message);
        }
        startActivity(i);

    }

    /**
     * Returns the stored quality id, or if none is stored the high profile of the current camera
     * from the session's profile buffer. It stays -1 when there is no session, no buffer, or the
     * lookup throws.
     */
    protected int getQualityProfile() {
        int profile = PropertyStore.getIntProp(getBaseContext(), QUALITY_PROFILE_KEY, -1);
        if (profile == -1) {
            EncodeSession encodeSession = getEncodeSession();
            if (encodeSession != null) {
                ProfileBuffer buffer = encodeSession.getProfileBuffer();
                if (buffer != null) {
                    try {
                        profile = buffer.getHighProfile(CameraManager.CameraType.fromId(AppParams.getCurrentCameraId())).quality;
                    } catch (ProfileBuffer.ProfileBufferException e) {
                        e.printStackTrace();

                    }
                }
            }
        }
        return profile;
    }

    /**
     * Restarts the preview in the current capture mode on the current surface. The session's
     * preferred quality is filled from getQualityProfile only while it is still -1.
     */
    protected void startPreview() {
        EncodeSession encodeSession = getEncodeSession();
        if (encodeSession == null) {
            return;
        }


        // Stopping first lets the same call serve both a first start and a restart.
        encodeSession.stopPreview();

        if (encodeSession.getPreferredQualityProfileId() == -1) {
            encodeSession.setPreferredQualityProfileId(getQualityProfile());
        }

        encodeSession.startPreview(mCaptureMode == CaptureMode.PHOTO ? EncodeSession.Mode.PHOTO : EncodeSession.Mode.VIDEO, mSurfaceView, true);
    }

    /**
     * Stops location and preview, then switches only if the other camera supports the current
     * quality. On success it stores the new camera id, clears the flash toggle and builds a new
     * surface, whose creation runs setup and preview for the new camera.
     */
    protected void onSwitchCamera() {
        if (getEncodeSession() == null) {
            return;
        }

        if (mGeoLocationManager != null) {
            mGeoLocationManager.stopLocationManager();
        }

        stopPreview();

        ProfileSettings current = getEncodeSession().getCurrentProfile();

        if (current == null) {
            return;
        }


        int quality = current.quality;
        // The target is checked before switching; an unsupported quality shows the settings
        // dialog, and the switch does not happen.
        int cameraTarget = getEncodeSession().getCameraManager().getInvertedCameraId();

        if (!checkQualityForCamera(cameraTarget, quality)) {
            return;
        }
        int newCameraId = getEncodeSession().getCameraManager().switchCameraId();
        AppParams.setCurrentCameraId(newCameraId);
        mFlashScreenButtonWrapper.setChecked(false);
        createSurfaceView();
    }

    /**
     * Looks up the stored profiles and returns true only if the given camera type supports the
     * quality. A missing buffer or a lookup failure gives false without a dialog; an unsupported
     * quality gives false and opens the settings dialog.
     */
    protected boolean checkQualityForCamera(int cameraTarget, int quality) {
        ProfileBuffer profileBuffer;
        try {
            profileBuffer = getProfileBuffer();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (profileBuffer == null) {
            return false;
        }
        boolean supported = profileBuffer.supportProfile(CameraManager.CameraType.fromId(cameraTarget), quality);

        if (!supported) {
            showSettingsDialog(getString(R.string.resolution_not_supported_message_title), getString(R.string.resolution_not_supported_message), getString(R.string.resolution_not_supported_button));
            return false;
        }
        return true;
    }

    /**
     * The button opens the settings sheet so the user can pick another resolution.
     */
    protected void showSettingsDialog(String title, String msg, String buttonLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CapturableActivity.this);
        builder.setTitle(title);
        builder.setMessage(msg);

        builder.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setBottomSheetVisible(true);
            }
        });

        builder.show();
    }

    protected void showMessageDialog(String title, String msg, String buttonLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CapturableActivity.this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }


    /**
     * Attaches an instrumentation listener on each stream start. It copies data into the debug UI
     * on the transport's thread and then posts a message so the views refresh on the main thread.
     */
    private void debug() {
        if (!mDebug) {
            return;
        }

        initDebugUi();



        StreamTransport.InstrumentationListener listener = new StreamTransport.InstrumentationListener() {
            @Override
            public void onUpdate(Instrumentation instrumentation) {
                mDebugUi.setInstrumentData(instrumentation);
                postInstrumentationUpdate(STATUS_INSTRUMENTATION_UPDATE_ID);
            }
        };
        mStreamTransport.setInstrumentationListener(listener);


    }

    /**
     * Always sends STATUS_INSTRUMENTATION_UPDATE_ID in the Bundle, the key handleMessage reads,
     * whatever id is passed.
     */
    private void postInstrumentationUpdate(int id) {
        Message message = new Message();
        Bundle msgBundle = new Bundle();

        msgBundle.putInt(MESSAGE_TYPE_KEY, STATUS_INSTRUMENTATION_UPDATE_ID);
        message.setData(msgBundle);
        mViewHandler.sendMessage(message);

    }


    /**
     * Returns at once if already streaming. Otherwise it applies the session quality, aims the
     * transport at the endpoint, and installs a listener that turns transport events into
     * main-thread messages before starting.
     */
    protected void startStreamSession(SessionInfo info) {

        if (mStreamTransport.isRunning()) {
            return;
        }

        // Being offline only shows a toast; the start attempt still goes ahead and its failure
        // comes back through the listener.
        if (!mConnectivityUtil.isConnected()) {
            Toast.makeText(this, R.string.streamCaptureActivity_message_device_not_connected, Toast.LENGTH_LONG).show();
        }

        // A quality of -1 in the session info keeps the current percentage.
        if (info.quality != -1) {
            setMasterQualityPct(info.quality);
        }

        // Cleared before start so the timer loop, posted when the transport reports onStart, is
        // allowed to run.
        setTimerAborted(false);

        mStreamTransport.setConnectionAddress(info.endpoint);

        setInfoText(ScreenMessageDescription.connectingToServerInfo, false);

        // Every event is posted or sent to mViewHandler, since the transport may call in from
        // other threads.
        StreamTransport.StreamTransportListener listener = new StreamTransport.StreamTransportListener() {
            @Override
            public void handleConnectionState(Connection.StateDescription desc) {
                Message message = new Message();
                Bundle msgBundle = new Bundle();
                msgBundle.putInt(MESSAGE_TYPE_KEY, STATUS_CONNECTION_STATE_UPDATE_ID);
                message.setData(msgBundle);
                msgBundle.putSerializable(STATE_KEY, desc.state);
                mViewHandler.sendMessage(message);
            }

            @Override
            public void handleStreamError(Exception e) {
                Message message = new Message();
                Bundle msgBundle = new Bundle();
                msgBundle.putSerializable("exception", e);
                msgBundle.putString(STATUS_STREAM_ERROR_KEY, e.getMessage());
                msgBundle.putInt(MESSAGE_TYPE_KEY, STATUS_STREAM_ERROR_ID);
                message.setData(msgBundle);
                mViewHandler.sendMessage(message);

            }

            @Override
            public void handleAuthError(Exception e) {
                Message message = new Message();
                Bundle msgBundle = new Bundle();
                msgBundle.putSerializable("exception", e);
                msgBundle.putString(STATUS_AUTH_ERROR_KEY, e.getMessage());
                msgBundle.putInt(MESSAGE_TYPE_KEY, STATUS_AUTH_ERROR_ID);
                message.setData(msgBundle);
                mViewHandler.sendMessage(message);
            }

            @Override
            public void onStart() {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        showTimer(true);
                        mSwitchCameraButtonWrapper.hide();
                        onStreamStartedMainThread();
                        mAspectLayout.setKeepScreenOn(true);
                        notifyStreamState(true);
                    }
                };
                // The UI changes are queued before the first timer tick, so the timer is visible
                // when it first updates.
                mViewHandler.post(runnable);
                mViewHandler.post(mTimerUpdater);
            }

            // Stopping sends a stream-update message with started false, which resets the UI in
            // handleMessage.
            @Override
            public void onStop() {

                mGeoLocationManager.stopLocationManager();
                notifyStreamState(false);
            }


        };

        mStreamTransport.setStreamTransportListener(listener);

        // forceEndpoint, when present, overrides the endpoint for the start call only;
        // setConnectionAddress above always gets the regular endpoint.
        try {
            mStreamTransport.start(info.forceEndpoint != null ? info.forceEndpoint : info.endpoint);
        } catch (Exception e) {
            e.printStackTrace();
            // A start failure goes through the same error path as a runtime stream error, so the
            // subclass hook sees it too.
            listener.handleStreamError(e);
            mRecordButton.stopIndeterminate();
        }
    }


    /**
     * Resolves the description's string resource and type and shows it like the three-argument
     * version.
     */
    protected synchronized void setInfoText(ScreenMessageDescription description, boolean autoHide) {
        setInfoText(description.type, getString(description.id), autoHide);
    }

    /**
     * Shows the message, or fades the text out when the message is null or empty, running on the
     * main thread directly or by posting. The type is not read here.
     */
    protected synchronized void setInfoText(final ScreenMessageType type, final String message, final boolean autoHide) {

        // Any pending auto-hide is dropped first, so an older timer cannot hide this newer
        // message.
        mInfoHandler.removeCallbacks(mMessageInfoCleaner);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (message == null || message.length() == 0) {
                    ProgressButton.hideAnimated(mMessageInfoText);
                } else {
                    mMessageInfoText.setText(message);

                    if (mMessageInfoText.getVisibility() != View.VISIBLE) {

                        ProgressButton.showAnimated(mMessageInfoText);
                    }
                }

            }
        };

        // Running inline on the main thread shows the text at once; from other threads it is
        // posted to mViewHandler.
        if (Thread.currentThread().equals(getMainLooper().getThread())) {
            runnable.run();
        } else {
            mViewHandler.post(runnable);
        }


        // Auto-hide fires 1200 ms after the call and uses the same fade as an empty message.
        if (autoHide) {
            mInfoHandler.postDelayed(mMessageInfoCleaner, 1200);
        }
    }

    private void notifyStreamState(boolean started) {
        Message message = new Message();
        Bundle msgBundle = new Bundle();
        msgBundle.putInt(MESSAGE_TYPE_KEY, STATUS_STREAM_UPDATE_ID);
        msgBundle.putBoolean("started", started);
        message.setData(msgBundle);
        mViewHandler.sendMessage(message);
    }

    /**
     * Called once per second by mTimerUpdater; it writes the elapsed stream time and refreshes the
     * voice indicator.
     */
    protected void onTimerUpdate() {
        setTimeText(Utilities.milliSecondsToTimer(mStreamTransport.getElapsedTime()));
        prepareVoiceIndicator();
    }


    /**
     * Processes all transport and instrumentation messages on the main thread, using the type
     * stored in the Bundle under MESSAGE_TYPE_KEY. Types that are not listed are ignored, and it
     * returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.getData().getInt(MESSAGE_TYPE_KEY);

        switch (what) {
            case STATUS_CONNECTION_STATE_UPDATE_ID:
                Connection.State st = (Connection.State) msg.getData().getSerializable(STATE_KEY);
                // DISCONNECTED only stops the spinner; connection and write errors also abort the
                // timer and show a lasting error message. Other states are ignored.
                switch (st) {
                    case DISCONNECTED: {
                        mRecordButton.stopIndeterminate();
                        break;
                    }
                    case CONNECTION_ERROR: {
                        setTimerAborted(true);
                        setInfoText(ScreenMessageDescription.connectionError, false);
                        mRecordButton.stopIndeterminate();
                        break;
                    }
                    case WRITE_ERROR: {
                        setTimerAborted(true);
                        setInfoText(ScreenMessageDescription.streamError, false);
                        mRecordButton.stopIndeterminate();
                        break;
                    }
                    default:
                        break;
                }
                break;

            // Stream errors abort the timer, show a lasting error and pass the carried exception
            // to the subclass hook.
            case STATUS_STREAM_ERROR_ID: {
                setTimerAborted(true);
                setInfoText(ScreenMessageDescription.streamError, false);
                Exception e = (Exception) msg.getData().getSerializable("exception");
                onStreamErrorMainThread(e);
            }
            break;
            case STATUS_INSTRUMENTATION_UPDATE_ID: {
                mDebugUi.updateInstrumentationUI();
                break;
            }

            // A start attaches debug instrumentation, shows the record sign and clears the
            // message. A stop clears stats, hides the timer, shows the switch button again, stops
            // location, calls the subclass hook and lets the screen sleep.
            case STATUS_STREAM_UPDATE_ID: {
                boolean started = msg.getData().getBoolean("started");
                if (started) {
                    debug();
                    mRecordButton.showRecordSign(true);
                    setInfoText(ScreenMessageType.CLEAR, null, true);
                } else {
                    mDebugUi.clear();
                    mRecordButton.hideRecordSign(true);
                    showTimer(false);

                    mSwitchCameraButtonWrapper.show();
                    mGeoLocationManager.stopLocationManager();
                    onStreamTerminatedMainThread();
                    mAspectLayout.setKeepScreenOn(false);
                }

                mRecordButton.stopIndeterminate();
                break;
            }
            // Auth errors always abort the timer; the message and the subclass hook run only when
            // an exception was carried.
            case STATUS_AUTH_ERROR_ID: {
                setTimerAborted(true);
                Exception e = (Exception) msg.getData().getSerializable("exception");
                if (e != null) {
                    setInfoText(ScreenMessageType.ERROR, e.getMessage(), false);
                    onAuthErrorMainThread(e);
                }


                break;
            }


        }
        return false;
    }


    /**
     * Builds the debug UI once; later calls keep the existing one.
     */
    private void initDebugUi() {
        if (mDebugUi == null) {
            mDebugUi = new DebugUi(this);
        }
    }

    /**
     * Queues camera and audio permissions as the subclass asks, and both location permissions
     * always, then checks them. Only an overall success starts the session setup, and this runs
     * each time a new preview surface is created.
     */
    public void checkPermissionsAndConfigStream() {

        // Per-permission callback with no action; the result that matters is the overall listener
        // below.
        PermissionHelper.PermissionResultListener listener = new PermissionHelper.PermissionResultListener() {
            @Override
            public void onResult(boolean success) {
            }
        };

        List<PermissionTypes> neededPermissionTypes = getNeededPermissionTypes();

        if (neededPermissionTypes.contains(PermissionTypes.CAMERA)) {
            PermissionHelper.PermissionItem cameraItem = new PermissionHelper.PermissionItem(Manifest.permission.CAMERA, getString(R.string.permission_rationale_title_camera), getString(R.string.permission_rationale_camera), listener);
            mPermissionHelper.addPermission(cameraItem);
        }

        if (neededPermissionTypes.contains(PermissionTypes.RECORD_AUDIO)) {
            PermissionHelper.PermissionItem audioItem = new PermissionHelper.PermissionItem(Manifest.permission.RECORD_AUDIO, getString(R.string.permisison_rationale_title_audio), getString(R.string.permission_rationale_audio), listener);
            mPermissionHelper.addPermission(audioItem);
        }


        // Location is requested whatever getNeededPermissionTypes returns, since every stream
        // start waits for a GPS fix.
        PermissionHelper.PermissionItem locationItem = new PermissionHelper.PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.permission_rationale_title_location), getString(R.string.permission_rationale_location), listener);
        mPermissionHelper.addPermission(locationItem);

        locationItem = new PermissionHelper.PermissionItem(Manifest.permission.ACCESS_COARSE_LOCATION, getString(R.string.permission_rationale_title_location), getString(R.string.permission_rationale_location), listener);
        mPermissionHelper.addPermission(locationItem);

        mPermissionHelper.setListener(new PermissionHelper.PermissionResultListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    beginEncodeSessionSetup();
                }
            }
        });

        mPermissionHelper.checkPermissions(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Each new surface, including those made after a camera switch or resolution change, reruns
     * the permission check and the full session setup.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        checkPermissionsAndConfigStream();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Enables the record button only while connected. With a transport, it stops the stream and
     * preview and sets mHasPendingStart, so the preview restarts when it reports stopped;
     * streaming does not restart by itself.
     */
    public void onNetworkChanged() {
        com.evtelix.mobile.log.Log.d(TAG, "OnNetworkChanged called");
        if (mConnectivityUtil.isConnected()) {
            mRecordButton.setEnabled(true);
        } else {
            mRecordButton.setEnabled(false);
        }
        if (mStreamTransport == null) {
            return;
        }
        mHasPendingStart = true;
        mStreamTransport.stopStream();
        stopPreview();
    }


    /**
     * Inflates the server settings view, places it in the full-screen container or a bottom sheet,
     * and wires sheet state changes, the quality seek bar, the device name field and the
     * resolution list. It ends by filling the fields from AppParams.
     */
    private void setupConfigurationSheet(boolean isFullScreen) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sheetView = inflater.inflate(R.layout.bottom_server_setup_layout, null);


        // Rebuilds the settings wrapper and container references made earlier in onCreate for the
        // same views.
        mSettingsScreenButtonWrapper = createScreenButton(R.id.settings_switch_button);

        mScreenItemsContainer = findViewById(R.id.screen_items_container);
        // Any touch on the screen controls closes an open sheet. Returning false lets the touch
        // still reach the controls.
        mScreenItemsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isBottomSheetVisible()) {
                        setBottomSheetVisible(false);
                    }
                }
                return false;
            }
        });


        if (isFullScreen) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            ((FrameLayout) findViewById(R.id.settings_fullscreen)).addView(sheetView, params);

        } else {

            NestedScrollView scrollView = findViewById(R.id.settings_bottom_sheet);
            scrollView.addView(sheetView);
            mBottomSheetBehavior = BottomSheetBehavior.from(scrollView);
            // A peek height of 0 hides the collapsed sheet completely.
            mBottomSheetBehavior.setPeekHeight(0);
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull final View bottomSheet, final int newState) {

                    // Posted so that state handling runs after the sheet callback returns; the
                    // subclass-visible handler runs before the local enabling logic.
                    getViewHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            onBottomSheetStateChanged(bottomSheet, newState);

                            // While the sheet is open all screen controls are disabled; collapsing
                            // re-enables them and unchecks the settings button.
                            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                                enableDisableViewGroup(mScreenItemsContainer, false);
                                mScreenItemsContainer.requestLayout();
                            } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                                mSettingsScreenButtonWrapper.setChecked(false);
                                enableDisableViewGroup(mScreenItemsContainer, true);
                                mScreenItemsContainer.requestLayout();

                                // On collapse, a valid typed device name with no stream port yet,
                                // cleared when the name is edited, opens the device chooser in
                                // conf-only mode.
                                if (validateAndSetDeviceName(mDeviceSelectionName.getText().toString())) {
                                    if (AppParams.getStreamPort() == 0) {
                                        showDevicesAndStreamConf(true);
                                    }
                                }

                            }

                        }
                    });
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    // At offset 1 (open) the controls get alpha 0 and scale 0.9; at 0.5, alpha 0.5
                    // and scale 0.95; at 0, both are 1.
                    float alpha = Math.abs(slideOffset - 1);
                    float scale = Math.abs(slideOffset / 10 - 1);
                    mScreenItemsContainer.setScaleX(scale);
                    mScreenItemsContainer.setScaleY(scale);
                    // Alpha is only applied above 0.4, so once the offset passes 0.6 the controls
                    // keep their last alpha instead of fading out.
                    if (alpha > 0.4f) {
                        mScreenItemsContainer.setAlpha(alpha);
                    }
                    mScreenItemsContainer.requestLayout();
                }

            });
        }


        findViewById(R.id.setup_connection_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBottomSheetVisible(false);
            }
        });

        sheetView.findViewById(R.id.device_chooser_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean confOnly = false;
                showDevicesAndStreamConf(confOnly);
            }
        });

        mResolutionSettingCover = findViewById(R.id.resolution_setting_cover);
        mQualityPctSeekBar = sheetView.findViewById(R.id.qualityPctSeekBar);
        mQualityPctSeekBar.setMax(100);
        // The new quality is applied only when the drag ends, not on every step, and never below
        // 1.
        mQualityPctSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            private int mTempChangingProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only changes made by the user are tracked; progress set from code, as in
                    // setupResolutionSheet, is ignored here.
                    mTempChangingProgress = Math.max(progress, 1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mTempChangingProgress = Math.max(seekBar.getProgress(), 1);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                com.evtelix.mobile.log.Log.d(TAG, "Current set progress is " + mTempChangingProgress);
                setMasterQualityPct(mTempChangingProgress);
            }
        });

        mDeviceSelectionName = findViewById(R.id.device_selection_name);
        mDeviceNameTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit clears the stream port, so the chooser must be used again before a
                // stream can start.
                AppParams.setStreamPort(0);
                AppParams.setDeviceName(editable.toString());
            }
        };
        mDeviceSelectionName.addTextChangedListener(mDeviceNameTextWatcher);
        mDevicePasswordText = findViewById(R.id.device_password_text);

        mConnectionAddressInput = findViewById(R.id.connectionAddressInput);
        mConnectionPortInput = findViewById(R.id.connectionPortInput);


        mResolutionRecyclerView = findViewById(R.id.resolutions_selector_recycler_view);
        mResolutionsAdapter = new ResAdapter();
        mResolutionRecyclerView.setAdapter(mResolutionsAdapter);
        mLinearLayoutManager = new LinearLayoutManager(getBaseContext());
        mLinearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mResolutionRecyclerView.setLayoutManager(mLinearLayoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        mResolutionRecyclerView.setItemAnimator(itemAnimator);

        // Restores stored name, host, port and password; a stored port of 0 leaves the port field
        // empty.
        String deviceName = AppParams.getDeviceName();
        if (deviceName != null) {
            validateAndSetDeviceName(deviceName);
        }

        String address = AppParams.getAdminHost();
        int port = AppParams.getAdminPort();

        if (address != null) {
            mConnectionAddressInput.setText(address);
        }
        if (port != 0) {
            mConnectionPortInput.setText(String.valueOf(port));
        }


        String password = AppParams.getDeviceAuthPassword();
        if (password != null) {
            mDevicePasswordText.setText(password);
        }
    }

    /**
     * Flips between expanded and collapsed; any state other than expanded counts as closed.
     */
    public void toggleBottomSheet() {

        if (mBottomSheetBehavior == null) {
            return;
        }
        int state = mBottomSheetBehavior.getState();
        int target = BottomSheetBehavior.STATE_EXPANDED;

        if (state == BottomSheetBehavior.STATE_EXPANDED) {
            target = BottomSheetBehavior.STATE_COLLAPSED;
        }
        mBottomSheetBehavior.setState(target);
    }

    protected boolean isBottomSheetVisible() {

        if (mBottomSheetBehavior == null) {
            return false;
        }

        return mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * Opens or closes the sheet, and 500 ms later hides the soft keyboard if a view had focus at
     * the time of the call.
     */
    protected void setBottomSheetVisible(boolean visible) {

        if (mBottomSheetBehavior == null) {
            return;
        }

        if (visible) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        if(getCurrentFocus() != null) {
            getViewHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }, 500);
        }

    }

    /**
     * While settling, scrolls the resolution list to the current quality. On collapse, it saves
     * host, port and password, and if settings are valid shows the ready tooltip once and runs the
     * queued action.
     */
    protected void onBottomSheetStateChanged(View bottomSheet, int newState) {
        if (newState == BottomSheetBehavior.STATE_SETTLING) {
            if (mResolutionsAdapter.mProfiles == null) {
                return;
            }
            if (getEncodeSession().getCurrentProfile() == null) {
                return;
            }
            int i = 0;
            for (ProfileSettings s : mResolutionsAdapter.mProfiles) {
                if (getEncodeSession().getCurrentProfile().quality == s.quality) {
                    // Scrolls to the first profile whose quality matches the current one, 20 px
                    // from the start.
                    mLinearLayoutManager.scrollToPositionWithOffset(i, 20);
                    break;
                }
                i++;
            }

        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {

            String adminHost = UIUtil.stringFromTextView(mConnectionAddressInput, null);
            // An empty or non-numeric port is saved as 0, and an empty host as null.
            int port = UIUtil.intFromTextView(mConnectionPortInput, 0);

            saveAdminAddress(adminHost, port);

            String adminDevicePassword = UIUtil.stringFromTextView(mDevicePasswordText, null);
            // A password made only of blanks is saved as null, the same as none.
            if(adminDevicePassword != null && adminDevicePassword.trim().equals("")) {
                adminDevicePassword = null;
            }

            AppParams.setDeviceAuthPassword(adminDevicePassword);

            if (verifyConnectionSettings(false)) {
                if (mDidShowStreamMessage == false) {
                    if (mReadyToStreamTooltipAnchor != null) {
                        showTooltip(mReadyToStreamTooltipAnchor, getString(R.string.ready_to_stream_tip), false);
                    }
                    mDidShowStreamMessage = true;
                }

                // The queued action runs only after a collapse with valid settings, and is then
                // cleared in any case.
                if (mPendingSettingsOkAction != null) {
                    mPendingSettingsOkAction.run();
                }
                mPendingSettingsOkAction = null;
            }
        }
    }

    protected void setReadyToStreamAnchor(View view) {
        mReadyToStreamTooltipAnchor = view;
    }

    /**
     * Always stores the percentage, so it survives restarts; it reaches the debug label and the
     * encoder only after setup is done.
     */
    private void setMasterQualityPct(int pct) {

        PropertyStore.setProp(getBaseContext(), "resolutionSeekBarProgress", pct);
        if (mIsEncodeSessionSetupDone) {

            updateBitRateDebug(pct);

            getEncodeSession().setQualityPct(pct);
        }

    }

    /**
     * Scales a profile to a small size for its icon, roughly a tenth of the pixel size plus a
     * small offset, minus a fifth. For 1920 x 1080: 192 + 1.04 = 193.04 and 108 + 1.85 = 109.85,
     * times 0.8 gives 154 x 87 after truncation.
     */
    private Size getRepresentationSizeForProfile(ProfileSettings s) {
        final float width = s.videoSettings.width;
        final float height = s.videoSettings.height;
        float offsetWidth = (1000 / width) * 2;
        float offsetHeight = (1000 / height) * 2;
        float w = width / 1000;
        float h = height / 1000;
        float widthClip = w * 100 + offsetWidth;
        float heightClip = h * 100 + offsetHeight;

        return new Size((int) (widthClip - widthClip / 5), (int) (heightClip - heightClip / 5));
    }

    /**
     * Shows the percentage and the bit rate the current profile gives for it; it returns silently
     * when the debug UI, the transport or the current profile is missing.
     */
    private void updateBitRateDebug(int progress) {
        if (mDebugUi == null) {
            return;
        }
        StreamTransport streamTransport = getStreamTransport();
        if (streamTransport == null) {
            return;
        }
        ProfileSettings currentProfile = getEncodeSession().getCurrentProfile();
        if (currentProfile == null) {
            return;
        }

        mDebugUi.streamBitrateText.setText(String.valueOf(progress) + " : " + currentProfile.videoSettings.getBitRateForQuality(progress));
    }

    ProfileBuffer getProfileBuffer() throws Exception {
        return EncodeSession.retrieveStoredProfiles(getBaseContext());
    }


    /**
     * Fills the list with the current camera's profiles, sizes it from the back camera's high
     * profile, and applies the stored quality. Any failure is only logged, and the settings check
     * still runs afterwards.
     */
    public void setupResolutionSheet() {

        try {
            ProfileBuffer profileBuffer = getProfileBuffer();
            // The list shows only profiles for the camera type the session is using now.
            ArrayList<ProfileSettings> profilesForVideo = profileBuffer.getProfileListForCameraType(getEncodeSession().getCameraManager().getCameraType());
            mResolutionsAdapter.setResolutions(profilesForVideo);

            profileBuffer.getHighProfile(CameraManager.CameraType.BACK);
            // The height is based on the back camera's high profile, so the largest item fits: for
            // 1920 x 1080 that is 87 + 50 = 137 dp.
            Size representationSize = getRepresentationSizeForProfile(profileBuffer.getHighProfile(CameraManager.CameraType.BACK));

            int resItemHeight = UiUtils.dipToPixels(getBaseContext(), representationSize.getHeight() + 50);

            mResolutionRecyclerView.getLayoutParams().height = resItemHeight;
            mResolutionRecyclerView.requestLayout();

            mResolutionSettingCover.getLayoutParams().height = resItemHeight;
            mResolutionSettingCover.requestLayout();

            // Stored percentage, 50 by default, applied to the session and mirrored on the seek
            // bar.
            int progress = PropertyStore.getIntProp(getBaseContext(), "resolutionSeekBarProgress", 50);
            setMasterQualityPct(progress);
            mQualityPctSeekBar.setProgress(progress);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Subclasses that want the sheet opened automatically get it 1500 ms after setup when
        // settings are missing.
        if(autoShowConfigurationSheet()) {
            showConnectionSettingsIfNeeded(null, 1500);
        }

    }

    /**
     * Runs the action at once when settings are valid. Otherwise it queues the action for the next
     * valid collapse and opens the sheet after the delay, with a tooltip on the first missing
     * field.
     */
    public void showConnectionSettingsIfNeeded(Runnable okRunnable, long delay) {
        if (!verifyConnectionSettings(false)) {
            if (okRunnable != null) {
                mPendingSettingsOkAction = okRunnable;
            }
            getViewHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setBottomSheetVisible(true);
                    verifyConnectionSettings(true);
                }
            }, delay);
        } else if (okRunnable != null) {
            okRunnable.run();
        }
    }

    /**
     * Checks host, then device name, then port; the first missing one decides the message and the
     * field, and only the full set returns true. The port here is the admin port field, not the
     * stream port.
     */
    protected boolean verifyConnectionSettings(boolean scrollTo) {
        String deviceName = AppParams.getDeviceName();
        String message = null;
        View scrollToView = null;
        if (mConnectionAddressInput.length() == 0) {
            message = "Configure a connection to the server";
            scrollToView = mConnectionAddressInput;
        } else if (deviceName == null) {
            message = "Select a device camera";
            scrollToView = mDeviceSelectionName;
        } else if (mConnectionPortInput.length() == 0) {
            message = "Inform a connection port";
            scrollToView = mConnectionPortInput;
        }

        if (scrollTo && message != null) {

            showTooltip(scrollToView, message, true);
        }

        if (message != null) {
            return false;
        }

        return true;
    }

    /**
     * Anchored tooltip with id 101 that closes on a touch inside or outside, or after 4000 ms.
     * fast true uses a 1000 ms show delay, false uses 500 ms.
     */
    private void showTooltip(View view, String message, boolean fast) {

        Tooltip.make(CapturableActivity.this,
                new Tooltip.Builder(101)
                        .anchor(view, Tooltip.Gravity.TOP)
                        .closePolicy(new Tooltip.ClosePolicy()
                                .insidePolicy(true, false)
                                .outsidePolicy(true, false), 4000)
                        .activateDelay(1000)
                        .showDelay(fast ? 1000 : 500)
                        .text(message)
                        .maxWidth(UiUtils.dipToPixels(getBaseContext(), 500))
                        .withArrow(true)
                        .withOverlay(true)
                        .withStyleId(R.style.ToolTip_Assist)
                        .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                        .build()
        ).show();
    }

    /**
     * Rejects null and names longer than 32 characters, the latter with a dialog that opens the
     * sheet. It writes the name with the watcher detached and switches the icon.
     */
    private boolean validateAndSetDeviceName(String deviceName) {
        if (deviceName == null) {
            return false;
        }
        if (deviceName.length() > 32) {

            showSettingsDialog(
                    getString(R.string.device_name_size_message_title),
                    getString(R.string.device_name_size_message),
                    getString(R.string.device_name_size_button));
            return false;
        }
        // Detaching the watcher keeps this write from clearing the stream port and overwriting the
        // stored name.
        mDeviceSelectionName.removeTextChangedListener(mDeviceNameTextWatcher);
        mDeviceSelectionName.setText(deviceName);
        mDeviceSelectionName.addTextChangedListener(mDeviceNameTextWatcher);
        ((ImageView) findViewById(R.id.device_selection_icon)).setImageResource(R.drawable.ic_mobile_device_24dp);
        return true;
    }

    private void saveAdminAddress(String deviceIp, int port) {
        AppParams.setAdminHost(deviceIp);
        AppParams.setAdminPort(port);
    }

    /**
     * Checks that host and port fields are filled and that the port parses as an int, opening the
     * sheet with an error on the first failure and returning null. A valid pair is saved as the
     * admin address.
     */
    private Address getAdminAddress() {
        TextInputLayout textInputLayout = findViewById(R.id.connectionAddressInputLayout);
        if (mConnectionAddressInput.getText().length() == 0) {
            setBottomSheetVisible(true);
            textInputLayout.setError(getString(R.string.streamCaptureActivity_label_inform_address));
            return null;
        } else {
            textInputLayout.setError(null);
        }

        textInputLayout = findViewById(R.id.connectionPortInputLayout);
        if (mConnectionPortInput.getText().length() == 0) {
            setBottomSheetVisible(true);
            textInputLayout.setError(getString(R.string.streamCaptureActivity_label_inform_port));
            return null;
        } else {
            textInputLayout.setError(null);
        }
        String hostname = mConnectionAddressInput.getText().toString();
        String portString = mConnectionPortInput.getText().toString();

        int port;
        try {
            // A port such as "80a" fails here and marks the field itself, not its layout.
            port = Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            setBottomSheetVisible(true);

            mConnectionPortInput.setError(getString(R.string.streamCaptureActivity_message_invalid_port));
            return null;
        }

        Address address = new Address(hostname, port, false);
        saveAdminAddress(address.getHost(), address.getPort());
        return address;
    }

    /**
     * Starts a stream only when admin host, a positive stream port and a device name are all
     * stored; otherwise it opens the sheet and points at the missing field. The stream connects to
     * the admin host on the stream port.
     */
    protected void verifyConfAndStartStreaming(final Location location) {

        String adminAddress = AppParams.getAdminHost();
        int streamPort = AppParams.getStreamPort();
        String deviceName = AppParams.getDeviceName();
        // A stream port of 0 or less means no device was picked in the chooser since the name last
        // changed.
        if (adminAddress == null || streamPort <= 0 || deviceName == null) {
            final ErrorStatus errorStatus = new ErrorStatus();
            errorStatus.errorCode = "ConnectionError";
            errorStatus.errorMessage = "Invalid host address, port or device name configuration";
            setBottomSheetVisible(true);

            verifyConnectionSettings(true);

            return;
        }

        // The device name and password, which may be null, travel to the transport as parameters
        // before the stream starts.
        getStreamTransport().setParameter("deviceName", deviceName);
        getStreamTransport().setParameter("devicePassword", AppParams.getDeviceAuthPassword());

        getStreamTransport().updateCoordinate(location);
        SessionInfo info = new SessionInfo();
        info.endpoint = new Address(adminAddress, streamPort, false);
        startStreamSession(info);
    }

    /**
     * Opens the device chooser for the host and port in the form; an invalid form stops here with
     * an error shown. An empty name field sends null as current_device.
     */
    private void showDevicesAndStreamConf(boolean confOnly) {
        DeviceChooserDialogFragment deviceChooserDialogFragment = new DeviceChooserDialogFragment();
        Bundle args = new Bundle();

        Address address = getAdminAddress();
        if (address == null) {
            return;
        }


        args.putBoolean("conf_only", confOnly);
        args.putString("server_address", address.getHost());
        args.putInt("server_port", address.getPort());
        args.putString("current_device", mDeviceSelectionName.length() == 0 ? null : mDeviceSelectionName.getText().toString());

        deviceChooserDialogFragment.setArguments(args);
        deviceChooserDialogFragment.show(getSupportFragmentManager(), "Devices");
    }

    /**
     * Stores the chosen name and the server's stream port, and adds the typed host to the saved
     * list if it is not already in it. A name that fails validation changes nothing.
     */
    @Override
    public void onDeviceSelected(ServerStatusData serverStatusData, String deviceName) {

       if(!validateAndSetDeviceName(deviceName))
           return;


        // The name is stored again here because the watcher was detached while the field was
        // written.
        AppParams.setStreamPort(serverStatusData.streamServerPort);
        AppParams.setDeviceName(deviceName);

        String newText = mConnectionAddressInput.getText().toString();
        String addresses = PropertyStore.getStringProp(this, CONNECTION_ADDRESSES_LIST_KEY, "");
        // Addresses are kept as one string separated by ';'. An address already in the list is
        // skipped.
        if (!Arrays.asList(addresses.split(";")).contains(newText)) {
            addresses += newText + ";";
        }

        PropertyStore.setProp(this, CONNECTION_ADDRESSES_LIST_KEY, addresses);


    }

    /**
     * Uses a new GeoLocationManager for the check; with location off it shows a dialog that has no
     * action and returns false.
     */
    private boolean checkGpsLocationAvailability(){
        GeoLocationManager manager = new GeoLocationManager(this);
        if(!manager.isLocationEnabled()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.gps_location_error_message_title);
            builder.setMessage(R.string.gps_location_error_message);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.gps_location_dialog_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
            return false;
        }

        return true;
    }

    /**
     * Called on each timer tick: widens the voice container on its first use when its width is
     * still 1, then shows it if server data came in the last 500 ms and hides it otherwise. Data
     * that arrived 300 ms ago shows it, 800 ms ago hides it.
     */
    protected void prepareVoiceIndicator(){

        ViewGroup.LayoutParams params = mVoiceContainer.getLayoutParams();
        if(params.width == 1){

            params.width =  LinearLayout.LayoutParams.MATCH_PARENT;
            mVoiceContainer.requestLayout();

        }

        // Until the first server read nothing changes, so the indicator keeps its initial state.
        if(mLastReadFromServerInMillis== 0)
            return;

        long delta = System.currentTimeMillis() - mLastReadFromServerInMillis;
        // The visibility checks keep a running animation from being started again on every tick.
        if(Math.abs(delta) > 500){
            if(mVoiceContainer.getVisibility() != View.INVISIBLE)
                showVoiceIndicator(false);
        }else {
            if(mVoiceContainer.getVisibility() != View.VISIBLE)
                showVoiceIndicator(true);
        }

    }

    /**
     * Showing flips the timer strip 180 degrees on X while the voice container fades in, then
     * starts the icon's frame animation; hiding fades the container out, sets it INVISIBLE and
     * flips the strip back.
     */
    protected void showVoiceIndicator(boolean shows){
        final View containerView = findViewById(R.id.timerContainerView);
        if(shows){
            mVoiceContainer.setAlpha(0f);
            mVoiceContainer.setVisibility(View.VISIBLE);
            containerView.animate().rotationX(0f).start();
            ObjectAnimator rotation = ObjectAnimator.ofFloat(containerView, "rotationX", 180f);
            rotation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    AnimationDrawable frameAnimation =
                            (AnimationDrawable) mVoiceIcon.getBackground();
                    if(frameAnimation != null)
                        frameAnimation.start();

                }
            });
            rotation.start();
            ObjectAnimator voiceContainers = ObjectAnimator.ofFloat(mVoiceContainer, "alpha", 1f);
            voiceContainers.start();

        }else {
            // INVISIBLE is set only at the end of the fade, and prepareVoiceIndicator reads it to
            // decide whether to show again.
            ObjectAnimator voiceContainers = ObjectAnimator.ofFloat(mVoiceContainer, "alpha", 0f);

            voiceContainers.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mVoiceContainer.setVisibility(View.INVISIBLE);
                }
            });
            voiceContainers.start();

            ObjectAnimator rotation = ObjectAnimator.ofFloat(containerView, "rotationX", 0f);
            rotation.start();
        }
    }

    /**
     * Reads text fields with a fallback value, so empty or unparsable input becomes the default.
     */
    public static class UIUtil {
        /**
         * Returns def for an empty field and for text that does not parse, for example "80x".
         */
        static int intFromTextView(TextView textView, int def) {
            if (textView.length() == 0) {
                return def;
            }
            String s = textView.getText().toString();
            try {
                return Integer.parseInt(s);
            } catch (Exception e) {
                return def;
            }
        }

        static String stringFromTextView(TextView textView, String def) {
            if (textView.length() == 0) {
                return def;
            }

            return textView.getText().toString();

        }
    }

    /**
     * Handles connectivity changes on the main thread. After the first broadcast the initial state
     * is cleared, so each later broadcast calls onNetworkChanged.
     */
    public class NetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    NetworkInfo networkInfo = mConnectivityUtil.getNetworkInfo();

                    // The first broadcast only reports the state seen at registration
                    if (mInitialConnectivityState != null && networkInfo != null && mInitialConnectivityState.equals(networkInfo.getState())) {
                        mInitialConnectivityState = null;
                        return;
                    }
                    mInitialConnectivityState = null;

                    CapturableActivity.this.onNetworkChanged();
                }
            };
            // Posting moves the work from the receiver to the main-thread handler, where the view
            // changes in onNetworkChanged happen.
            mViewHandler.post(runnable);
        }
    }

    /**
     * Called at the end of session setup, after encoder callbacks are installed and before the
     * preview is scheduled.
     */
    public abstract void onConcludedSessionSetup();

    /**
     * Called with true when the device has not been profiled, in which case setup stops there;
     * with false when it has.
     */
    protected abstract void onDemandProfileDevice(boolean shouldUserDropToSettings);

    /**
     * Returning true obliges the subclass to have called setStreamTransport, or setup throws;
     * false gives a preview-only session.
     */
    protected abstract boolean onBuildStreaTransportInstance();

    public abstract void onPreviewStartedMainThread();

    public abstract void onStreamStartedMainThread();

    public abstract void onStreamTerminatedMainThread();

    public abstract void onStreamErrorMainThread(Exception e);

    public abstract void onAuthErrorMainThread(Exception e);

    /**
     * Only CAMERA and RECORD_AUDIO are read from this list; location permissions are requested
     * anyway.
     */
    public abstract List<PermissionTypes> getNeededPermissionTypes();
    public abstract boolean autoShowConfigurationSheet();

    public void onPictureTaken(byte[] imageData) {

    }

    /**
     * Returning false makes new preview surfaces 2 x 2 pixels instead of full size.
     */
    protected boolean isPreviewLayerVisible() {
        return true;
    }

    public enum PermissionTypes {RECORD_AUDIO, CAMERA, LOCATION}


    /**
     * Lists the current camera's profiles, highlighting the one equal to getQualityProfile at bind
     * time.
     */
    private class ResAdapter extends RecyclerView.Adapter<ResItemHolder> {

        private ArrayList<ProfileSettings> mProfiles;

        void setResolutions(ArrayList<ProfileSettings> profiles) {

            mProfiles = profiles;
            notifyDataSetChanged();
        }


        @NonNull
        @Override
        public ResItemHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_resolution_layout, parent, false);

            return new ResItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ResItemHolder holder, int position) {
            holder.setValues(mProfiles.get(position));

            // The stored quality, or the camera's high profile when none is stored, decides which
            // item is highlighted.
            if (getQualityProfile() == mProfiles.get(position).quality) {
                holder.setSelected(true);
            } else {
                holder.setSelected(false);
            }
        }


        @Override
        public int getItemCount() {
            return mProfiles == null ? 0 : mProfiles.size();
        }
    }

    /**
     * One resolution item: a scaled icon and a label. A tap checks support, stores the quality and
     * rebuilds the preview surface.
     */
    private class ResItemHolder extends RecyclerView.ViewHolder {


        private TextView mLabelText;
        private View mRootView;
        private ImageView mResIconView;
        private ProfileSettings mProfile;
        private Button mResButton;

        ResItemHolder(View itemView) {
            super(itemView);

            mRootView = itemView;

            mResIconView = itemView.findViewById(R.id.res_icon_image);
            mLabelText = itemView.findViewById(R.id.res_label_text);
            mResButton = itemView.findViewById(R.id.res_button);

            mResButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While disabled by disableTemporarily the list ignores taps, so two quickly
                    // repeated picks cannot overlap.
                    if (!mResolutionRecyclerView.isEnabled()) {
                        return;
                    }

                    int cameraId = getEncodeSession().getCameraManager().getCameraId();

                    // The choice is checked against the camera in use now; unsupported choices
                    // open the settings dialog and change nothing.
                    if (!checkQualityForCamera(cameraId, mProfile.quality)) {
                        return;
                    }

                    // The list stays locked for 1100 ms, longer than the 1000 ms delay before the
                    // surface is rebuilt.
                    disableTemporarily();

                    PropertyStore.setProp(getBaseContext(), QUALITY_PROFILE_KEY, mProfile.quality);
                    getEncodeSession().setPreferredQualityProfileId(mProfile.quality);
                    setSelected(true);
                    stopPreview();

                    // The new surface triggers setup and a preview with the chosen quality, now
                    // preferred by the session.
                    mViewHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            createSurfaceView();
                        }
                    }, 1000);
                }
            });
        }

        void setValues(ProfileSettings profile) {

            mProfile = profile;
            setIconSize(profile);
            // Label shows width and height joined by a multiplication sign, for example 1920 ✕
            // 1080.
            String label = profile.videoSettings.width + " \u2715 " + profile.videoSettings.height;
            mLabelText.setText(label);
        }

        /**
         * Shows a cover over the list and disables it for 1100 ms, then re-enables it and hides
         * the cover.
         */
        private void disableTemporarily() {

            mResolutionSettingCover.setAlpha(0);
            AnimationUtils.show(mResolutionSettingCover);

            mResolutionRecyclerView.setEnabled(false);
            mResolutionRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mResolutionRecyclerView.setEnabled(true);
                    AnimationUtils.hide(mResolutionSettingCover);
                }
            }, 1100);
        }

        /**
         * Sizes the icon and button in dp from the representation size; for 1920 x 1080 that is
         * 154 x 87 dp.
         */
        void setIconSize(ProfileSettings s) {
            Size representationSize = getRepresentationSizeForProfile(s);
            ViewGroup.LayoutParams params = mResIconView.getLayoutParams();
            params.width = UiUtils.dipToPixels(mRootView.getContext(), representationSize.getWidth());
            params.height = UiUtils.dipToPixels(mRootView.getContext(), representationSize.getHeight());
            mResIconView.setBackgroundResource(R.drawable.settings_res_screen_icon);
            // A blank bitmap of the raw representation size in pixels gives the image its
            // proportions, while the background drawable draws the screen shape.
            Bitmap bitmap = Bitmap.createBitmap(representationSize.getWidth(), representationSize.getHeight(), Bitmap.Config.ARGB_4444);

            mResIconView.setImageBitmap(bitmap);


            params = mResButton.getLayoutParams();
            params.width = UiUtils.dipToPixels(mRootView.getContext(), representationSize.getWidth());
            params.height = UiUtils.dipToPixels(mRootView.getContext(), representationSize.getHeight());
        }

        /**
         * Only swaps this item's frame drawable and label colour; other items change only when
         * they are bound again.
         */
        void setSelected(boolean selected) {
            if (selected) {
                mResIconView.setBackgroundResource(R.drawable.settings_res_screen_selected_icon);
                mLabelText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            } else {
                mResIconView.setBackgroundResource(R.drawable.settings_res_screen_icon);
                mLabelText.setTextColor(getResources().getColor(R.color.colorFormItems));
            }
        }

    }
}
