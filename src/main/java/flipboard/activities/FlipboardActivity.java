/*
 * Shared base for the app's screens. It tracks every live instance in a static set, publishes its
 * lifecycle as an Rx stream, and adds up how long it stays resumed. Touch and key dispatch are
 * intercepted so that a swipe can trigger back navigation and D-pad keys can flip a registered
 * FlipView. Back presses go to registered listeners in reverse order, then to an optional bottom
 * sheet, then to the platform. Activity starts are tagged with a launch extra, and result
 * listeners are kept in the view model by request code. Permission results and the single progress
 * dialog go through shared state that subclasses reach via builder and Observable helpers.
 */
package flipboard.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import app.ads2.Callback;
import app.ads2.SnackbarHelper;
import app.ads2.SwipeTracker;
import app.ads2.CrashlyticsLogger;

import app.di.LocaleManager;

import app.experiments.RemoteConfigFlags;

import app.usage.AppUsageManager;

import app.util.AgentInfoHolder;
import app.util.StringUtils;

import app.util2.AndroidUtils;
import app.util2.QuitReceiver;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import flipboard.core.R;
import flipboard.flip.FlipView;
import flipboard.gui.ScaleSheetTransition;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.home.TabletTocActivity;
import flipboard.jira.ReportIssueActivity;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.ConfigHolder;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

import flipboard.app.flipping.FlipCapture;
import flipboard.app.flipping.Flipper;

import viewutil.ViewUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lifecycle.LifecycleEvent;

import dialogs.AlertDialogFragment;
import dialog.DialogCallback;
import dialogs.ProgressDialogFragment;

import lifecycle.LifecycleProvider;

/**
 * Base class for Flipboard activities.
 */
public abstract class FlipboardActivity extends ComponentHolderActivity implements LifecycleProvider<LifecycleEvent> {
    public static String EXTRA_WIDGET_TYPE = "extra_widget_type";
    public static String EXTRA_WIDGET_TAP_TYPE = "extra_widget_tap_type";
    public static final FlipLog LOG = FlipLog.getLog("activities");
    /**
     * Static and serialized, so results from any activity, and the posted grant in
     * requestPermission, reach subscribers in every activity, and onNext may come from more than
     * one thread. As a PublishSubject it keeps nothing, so a subscriber sees only maps emitted
     * after it subscribes.
     */
    static final Subject<Map<String, Boolean>> permissionResultsSubject = PublishSubject.<Map<String,
            Boolean>>create().toSerialized();
    /**
     * Shared by all instances. onPause stamps it, and onResume compares against it to decide
     * whether the usage session has been idle long enough to renew. Zero means no pause has been
     * seen yet in this process.
     */
    private static long lastPauseTime;
    /**
     * Holds each instance from onCreate until onDestroy. It is a synchronized wrapper, so
     * iteration must lock on the set itself, as forEachActivity does.
     */
    private static final Set<FlipboardActivity> activeActivities = Collections.synchronizedSet(new HashSet<>());

    public final FlipboardManager flipboardManager = FlipboardManager.getFlipboardManager();
    /**
     * Shared Preferences
     */
    public final SharedPreferences prefs = flipboardManager.getPreferences();
    /**
     * Total time this activity has been resumed
     */
    protected long activeTime;
    /**
     * Created on each ACTION_DOWN and cleared on ACTION_UP. dispatchTouchEvent feeds it moves and
     * reads its completed flag to swallow the rest of a gesture that already navigated back.
     */
    protected SwipeTracker touchTracker;
    /**
     * Set true near the end of onResume and false in onPause. onBackPressed and the dialog helpers
     * do nothing while it is false.
     */
    boolean resumed;
    /**
     * True after onCreate and after onResumeFragments, false from onPause. The progress dialog is
     * shown or dismissed only while it is true.
     */
    boolean visible;
    /**
     * Wall-clock start of the current resumed stretch, which onPause subtracts to add to
     * activeTime.
     */
    long resumeTime;
    boolean finishing;
    /**
     * True if this activity launched another activity
     */
    protected boolean launchingActivity;
    private long volumeUpTime;
    /**
     * Time of the last volume-down press that did not trigger a screenshot. onKeyDown compares the
     * next press against it.
     */
    private long volumeDownTime;
    /**
     * When false, a detected swipe does not navigate back. updateTouchState and restoreTouchState
     * save and bring back its earlier value through the view model.
     */
    protected boolean touchEnabled = true;
    /**
     * Whether a swipe may close this screen (DetailActivity turns it off while its page is scrolled sideways)
     */
    protected boolean swipeBackEnabled = true;
    /**
     * Set by setFlipView. While it is non-null, D-pad key releases in dispatchKeyEvent flip it
     * instead of reaching the views.
     */
    private FlipView flipView;
    /**
     * Time of the last handled directional key
     */
    private long lastKeyTime = 0;
    /**
     * Mirrors the window's fullscreen flag, so updateFullscreen touches the window only when the
     * "fullscreen" preference differs from it.
     */
    private boolean fullscreen;
    /**
     * The single progress dialog of this activity. showProgressDialog reuses it while it is
     * non-null, and dismissProgressDialog clears it.
     */
    ProgressDialogFragment progressDialog;
    /**
     * Read in onCreate from the "launched_by_flipboard_activity" extra, which the start methods in
     * this class add unless the caller already set it.
     */
    public boolean launchedByFlipboard;
    /**
     * Did we get here from Seneca
     */
    public boolean openedFromSeneca;
    /**
     * This handles the timeout for showing the progress dialog
     */
    private Runnable progressRunnable;
    /**
     * Non-null only after setContentView ran with the bottom sheet enabled. It then wraps the
     * screen content, takes back presses while a sheet shows, and supplies getContentContainer.
     */
    public BottomSheetLayout bottomSheetLayout;
    /**
     * Read by both setContentView overloads, so setBottomSheetEnabled must be called before the
     * content view is set.
     */
    private boolean useBottomSheet;
    /**
     * Created in onCreate and scoped to this activity through ViewModelProvider, so the saved
     * touch state and result listeners it holds outlive a configuration change. Touch dispatch,
     * onActivityResult and the start helpers all read it.
     */
    private PickerViewModelBase viewModel;
    /**
     * The unchecked cast is guarded at runtime by type.isInstance before the callback receives the
     * activity.
     */
    @SuppressWarnings("unchecked")
    public static <T extends FlipboardActivity> void forEachActivity(Class<T> type, Callback<T> callback) {
        // The callback runs while the set's lock is held, so activities added or removed on other
        // threads wait until it returns.
        synchronized (activeActivities) {
            for (FlipboardActivity activity : activeActivities) {
                if (type.isInstance(activity)) callback.onResult((T) activity);
            }
        }
    }

    /** Visits each live activity of a type (a Callback for forEachActivity). */
    public interface ActivityVisitor<T> extends Callback<T> {
        void run(T activity);

        @Override
        default void onResult(T activity) {
            run(activity);
        }
    }

    /**
     * Grant results from the last onRequestPermissionsResult. They are held until
     * onResumeFragments emits them and clears the field.
     */
    private ArrayMap<String, Boolean> permissionResults;
    /**
     * A BehaviorSubject replays the latest lifecycle event to each new subscriber, so a late
     * subscriber still learns the current state.
     */
    private final BehaviorSubject<LifecycleEvent> lifecycleSubject = BehaviorSubject.create();

    /**
     * Null arguments fall back to the activity's own getSection and getFeedItems, which return
     * null unless a subclass overrides them.
     */
    static void reportIssue(FlipboardActivity activity, Uri imageUri, Section contentSource, List<FeedItem> contentItems) {
        if(contentSource == null){
            contentSource = activity.getSection();
        }
        if(contentItems == null){
            contentItems = activity.getFeedItems();
        }
        ReportIssueActivity.launch(activity, contentSource, contentItems, imageUri);
    }

    public abstract String getScreenName();

    /**
     * Return the feed items associated with the activity if any
     */
    public List<FeedItem> getFeedItems() {
        return null;
    }

    /**
     * Return the section associated with the activity if any
     */
    public Section getSection() {
        return null;
    }

    @Override
    public void finish() {
        this.finishing = true;
        if (!FlipboardManager.debugFlag) {
            SnackbarHelper.trace("finish");
        }
        super.finish();
    }

    private Intent createNavIntent(Class<?> activityClass, String navFrom) {
        Intent i = new Intent(this, activityClass);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task, closing
        // the activities above it and delivering the intent through onNewIntent instead of
        // creating a second copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("flipboard_nav_from", navFrom);
        return i;
    }

    /**
     * Builds the intent that opens the home screen
     */
    public Intent createHomeIntent(String navFrom) {
        // HOME_CAROUSEL opens HomeCarouselActivity, and any other launch target opens
        // TabletTocActivity.
        if (FlipboardManager.getFlipboardManager().getLaunchTarget() == FlipboardManager.LaunchTarget.HOME_CAROUSEL) {
            return createNavIntent(HomeCarouselActivity.class, navFrom);
        } else {
            return createNavIntent(TabletTocActivity.class, navFrom);
        }
    }

    /**
     * Open the activity and finish this activity
     */
    public void openIntentAndFinish(Intent intent) {
        startActivity(intent);
        // The transition override follows startActivity so that it applies to this switch.
        overridePendingTransition(R.anim.stack_pop, R.anim.slide_out_to_end);
        finish();
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Same as isActivityResumed(). */
    public boolean isRunning() {
        return isActivityResumed();
    }

    /** Same as isActivityResumed(). */
    public boolean isInForeground() {
        return isActivityResumed();
    }

    /** The view a snackbar of this screen attaches to. */
    public View getSnackbarContainer() {
        return getContentContainer();
    }

    /**
     * An overridable method for closing the current activity.
     */
    public void goBack() {
        // Goes through onBackPressed, so back listeners and the bottom sheet still get the press.
        onBackPressed();
    }

    public boolean handleNavigationClick() {
        // Returning true tells dispatchTouchEvent that the swipe was handled. A subclass returning
        // false keeps the gesture alive.
        onBackPressed();
        return true;
    }

    public void updateTouchState(boolean touchEnabled, boolean sliding) {
        // Only the first call of a save cycle records state. It stores the touch flag as it was
        // before this call, marks the cycle as saving, stores the sliding flag, and stops the live
        // tracker from flinging. Nested calls only change touchEnabled, so restoreTouchState
        // brings back the value from before the first call. Example: true, then (false, true),
        // then (true, false), then restore gives true.
        if (!viewModel.isSaving()) {
            viewModel.setLoaded(this.touchEnabled);
            viewModel.setSaving(true);
            viewModel.setReady(sliding);
            if (touchTracker != null) {
                touchTracker.allowsFling = false;
            }
        }
        this.touchEnabled = touchEnabled;
    }

    /**
     * Uses the screen's toolbar as its action bar (same as setSupportActionBar).
     */
    public void onSupportToolbarChanged(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /**
     * Makes the navigation icon of an FLToolbar go back
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Only an FLToolbar whose navigation is enabled gets the listener. goBack is overridable,
        // so subclasses decide what the navigation icon does.
        if (toolbar instanceof FLToolbar) {
            FLToolbar flToolbar = (FLToolbar) toolbar;
            if (flToolbar.isNavigationEnabled()) {
                flToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goBack();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LOG.d("onActivityResult %s, %s, %s %s", requestCode, resultCode, intent, getClass());
        super.onActivityResult(requestCode, resultCode, intent);
        // The map exists only after a listener was registered through
        // startActivityWithCallbackAndOptions. Removing the entry means each listener fires at
        // most once per request.
        if (viewModel.getPageStates() != null) {
            ActivityResultListener listener = viewModel.getPageStates().remove(requestCode);
            if (listener != null) {
                listener.onResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Presses that arrive while the activity is not resumed are dropped entirely.
        if (!resumed) {
            return;
        }

        // Hide keyboard
        AndroidUtils.hideKeyboardInActivity(this);

        // Probe listeners first, then bottom sheet.
        boolean consumed = false;
        // Iterating over a copy lets a listener remove itself inside consumeBackPress. Reversing
        // gives the most recently added listener the first chance, and the first one returning
        // true stops the loop.
        ArrayList<OnBackPressedListener> listeners = new ArrayList<>(backPressListeners);
        Collections.reverse(listeners); // reverse order on back press propagation
        for (OnBackPressedListener listener : listeners) {
            if ((consumed = listener.consumeBackPress())) {
                break;
            }
        }

        // An open bottom sheet takes the press next. An expanded sheet drops back to its peek
        // state, and a sheet in any other showing state is dismissed.
        if (!consumed && bottomSheetLayout != null && bottomSheetLayout.isSheetShowing()) {
            consumed = true;
            if (bottomSheetLayout.getState() == BottomSheetLayout.State.EXPANDED) {
                bottomSheetLayout.peekSheet();
            } else {
                bottomSheetLayout.dismissSheet();
            }
        }

        if (!consumed) {
            // onBackPressedHook runs only after an unconsumed press was handed to the platform.
            super.onBackPressed();
            onBackPressedHook();
        }
    }

    protected void onBackPressedHook() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model must exist before touch dispatch, activity results or the start helpers
        // run, so it is created right after super.onCreate.
        viewModel = createViewModel();
        launchedByFlipboard = getIntent().getBooleanExtra("launched_by_flipboard_activity", false);
        openedFromSeneca = getIntent().getBooleanExtra("opened_from_seneca", false);
        // Added here and removed in onDestroy. forEachActivity and the last-activity check in
        // onDestroy rely on this pairing.
        activeActivities.add(this);
        // A subclass that returns false from shouldTrackActivity skips QuitReceiver registration.
        if (shouldTrackActivity()) {
            QuitReceiver.register(this);
        }
        LOG.d("activity create: %s", getClass().getName());
        LOG.d("Device screen type: %s", getString(R.string.debug_screen_type));
        lifecycleSubject.onNext(LifecycleEvent.CREATE);
        visible = true;
    }

    /**
     * Overridable so that a subclass can supply its own view model. The default is scoped to this
     * activity.
     */
    protected PickerViewModelBase createViewModel() {
        return new ViewModelProvider(this).get(PickerViewModelBase.class);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        FLToolbar toolbar = getToolbar2();
        if (toolbar != null) {
            toolbar.tintMenuIcons();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        Toolbar toolbar = getToolbar2();
        if (toolbar != null) {
            // Any popup menu still open on the toolbar is closed before the panel menu is
            // prepared.
            toolbar.dismissPopupMenus();
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    protected void onDestroy() {
        activeActivities.remove(this);
        // When the last tracked activity goes away, the remote config is fetched again.
        if (activeActivities.isEmpty()) {
            RemoteConfigFlags.fetchRemoteConfig();
        }
        // DESTROY is emitted before super.onDestroy, so subscribers see it before the platform
        // tears the activity down.
        lifecycleSubject.onNext(LifecycleEvent.DESTROY);
        // Removes any pending delayed show of the progress dialog. The dialog itself is dismissed
        // only if visible is still true.
        dismissProgressDialog();
        try{
            super.onDestroy();
        }catch (Exception e) {
            LOG.w(e);
            try{
                super.onDestroy();
            }catch (Exception ee) {
                FlipLog.MAIN.error(ee);
            }

        }
        // The %,d pattern groups the active time with separators, for example 12,345ms.
        LOG.d("activity destroy: %s, %,dms", getClass().getName(), activeTime);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a press counts (repeat count zero), so holding a key does
        // not register as many presses.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.getRepeatCount() == 0) {
            volumeUpTime = System.currentTimeMillis();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.getRepeatCount() == 0) {
            // A quick double press of volume down captures the screen for an issue report
            long now = System.currentTimeMillis();
            // Example: presses at 1000 ms and 1200 ms are 200 ms apart, under 300, so the
            // screenshot report starts and the key is consumed. volumeDownTime is not updated on a
            // trigger, so a third press at 1250 ms, 250 ms after the first, triggers again.
            if (now - volumeDownTime < 300 && FlipboardManager.getFlipboardManager().hasInternalPackage()) {
                shareScreenshot(getSection(), getFeedItems());
                return true;
            }
            volumeDownTime = now;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void shareScreenshot(Section contentSource, List<FeedItem> items) {

        File cacheDir = getCacheDir();
        // Builds the path in the cache directory, adding a separator only when the path lacks one.
        // An earlier image of the same name is deleted and an empty file created, so the report
        // points at a fresh file even if no bitmap gets written.
        StringBuilder sb = new StringBuilder(cacheDir.getAbsolutePath());
        if (sb.charAt(sb.length() - 1) != '/') {
            sb.append("/");
        }
        final File tmpImageFile = new File(sb.append("report_bug_image.jpg").toString());
        tmpImageFile.delete();
        try {
            tmpImageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // From Android O the capture is asynchronous and reports in its callback. Older versions
        // capture synchronously and report right away, with or without an image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Flipper.create(
                    this,
                    AndroidUtils.resolveThemeColor(this, R.attr.backgroundDefault)
            ).captureAsync(this, getContentContainer(), bitmap -> saveBitmapAndReport(tmpImageFile, contentSource, items, bitmap));
        } else {
            FlipCapture capture = Flipper.create(this, AndroidUtils.resolveThemeColor(this, R.attr.backgroundDefault))
                    .capture(getContentContainer());
            if (capture != null) {
                SnackbarHelper.saveBitmap(capture.getBitmap(), tmpImageFile);
                // The capture is released back to Flipper once its bitmap is written.
                Flipper.release(capture);
            }
            reportIssue(this, Uri.fromFile(tmpImageFile), contentSource, items);
        }
    }

    private void saveBitmapAndReport(File tmpImageFile, Section contentSource, List<FeedItem> items, Bitmap bitmap) {
        // A null bitmap skips saving, but the report still opens with the file's URI.
        if (bitmap != null) {
            SnackbarHelper.saveBitmap(bitmap, tmpImageFile);
        }
        reportIssue(this, Uri.fromFile(tmpImageFile), contentSource, items);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() still returns the intent that first created the activity, so the extra is
        // copied onto it for onResumeFragments to find.
        String confirmedEmailAddress = intent.getStringExtra("confirmedEmailAddress");
        if (confirmedEmailAddress != null) {
            getIntent().putExtra("confirmedEmailAddress", confirmedEmailAddress);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // This stamp is static, so whichever activity resumes next measures the idle gap from it.
        lastPauseTime = System.currentTimeMillis();
        lifecycleSubject.onNext(LifecycleEvent.PAUSE);
        super.onPause();
        resumed = false;
        visible = false;
        // resumed is already false here, so keep-screen-on is turned off for the content.
        ViewUtils.setKeepScreenOn(getContentContainer(), resumed);
        // Example: resumed at 10,000 ms and paused at 13,500 ms, so 3,500 ms is added to
        // activeTime.
        long pauseTime = System.currentTimeMillis() - resumeTime;
        LOG.d("activity pause: %s, %,dms", getClass().getName(), pauseTime);
        activeTime += pauseTime;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps each requested permission to whether it was granted. The map is only stored here
        // and is published in onResumeFragments.
        ArrayMap<String, Boolean> permissionResults = new ArrayMap<>(permissions.length);
        for (int i = 0; i < permissions.length; i++) {
            permissionResults.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        this.permissionResults = permissionResults;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only key releases are handled, and only while a FlipView is set.
        if (event.getAction() == KeyEvent.ACTION_UP && flipView != null) {
            // A vertical FlipView uses down and up, and a horizontal one uses right and left.
            boolean vertical = flipView.getOrientation() == FlipView.Orientation.VERTICAL;
            long delay = SystemClock.elapsedRealtime() - lastKeyTime;
            // A release with a repeat count above zero, within 800 ms of the last handled key, is
            // consumed without flipping. For example, a repeat 500 ms after the last flip does
            // nothing, while one at 900 ms flips.
            boolean repeat = event.getRepeatCount() > 0 && delay < 800L;
            if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !vertical) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && vertical)) {
                if (!repeat) {
                    flipView.flipNext();
                    lastKeyTime = SystemClock.elapsedRealtime();
                }
                // Matching keys are consumed even when the flip was suppressed, so they never
                // reach the views.
                return true;
            }
            if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !vertical) || (keyCode == KeyEvent.KEYCODE_DPAD_UP && vertical)) {
                if (!repeat) {
                    flipView.flipPrevious();
                    lastKeyTime = SystemClock.elapsedRealtime();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Tracks swipe gestures; a detected swipe triggers back navigation and cancels the touch stream.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // A saved touch state is restored when a gesture ends, if the view model asks for it. This
        // branch comes before the others, and the gesture handling below still runs for the same
        // event.
        if (viewModel.shouldRestoreTouchState() && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            restoreTouchState();
        } else if (action == MotionEvent.ACTION_DOWN) {
            // Each new gesture gets a fresh tracker. Swipe-back is allowed only when both the
            // global setting and this screen's swipeBackEnabled permit it.
            touchTracker = new SwipeTracker(event, FlipboardManager.getFlipboardManager().isSwipeBackEnabled() && swipeBackEnabled, touchEnabled);
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (touchTracker != null) {
                touchTracker.pointerCount = event.getPointerCount();
            }
        }
        // While a launch is in progress (set by the start helpers, cleared in onResume), every
        // touch is dropped and reported as unhandled.
        if (launchingActivity) {
            return false;
        }
        // Only finger input, or pointer input with at most the primary button pressed, goes
        // through swipe tracking. Other input goes straight to the views.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER || event.getButtonState() <= MotionEvent.BUTTON_PRIMARY) {
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_MOVE) {
                    if (touchTracker != null) {
                        // Once a gesture has triggered navigation, its remaining moves are
                        // consumed.
                        if (touchTracker.completed) {
                            return true;
                        }
                        if (touchTracker.onTouchMove(event) && touchEnabled) {
                            // When back navigation is handled, a CANCEL copy of the event is sent
                            // to the views so they drop the gesture they were tracking, and the
                            // move is consumed.
                            if (handleNavigationClick()) {
                                MotionEvent cancelEvent = MotionEvent.obtain(event);
                                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                super.dispatchTouchEvent(cancelEvent);
                                return true;
                            }
                            // A navigation that was not handled leaves the gesture open to further
                            // tracking.
                            touchTracker.completed = false;
                        }
                    }
                }
            } else {
                // The release of a gesture that navigated is consumed, and its tracker stays until
                // the next ACTION_DOWN replaces it. Any other release clears the tracker and
                // passes to the views.
                if (touchTracker != null && touchTracker.completed) {
                    return true;
                }
                touchTracker = null;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    protected boolean shouldTrackActivity() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Adds the saved total to the time counted since this instance was created, so activeTime
        // accumulates across recreation. A missing key adds 0.
        activeTime += savedInstanceState.getLong("state_active_time", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        flipboardManager.setCurrentActivity(this);
        lifecycleSubject.onNext(LifecycleEvent.RESUME);
        // Example: with an interval of 1,800,000 ms, resuming 2,700,000 ms after any activity last
        // paused renews the session id. A first resume in the process, with the stamp still zero,
        // never does. The stamp is then reset to now.
        if (lastPauseTime != 0 && System.currentTimeMillis() - lastPauseTime > ConfigHolder.get()
                .getUsageSessionRefreshInterval()) {
            AppUsageManager.instance.renewSessionId();
        }
        lastPauseTime = System.currentTimeMillis();
        launchingActivity = false;
        LOG.d("activity resume: %s", getClass().getName());
        resumed = true;
        ViewUtils.setKeepScreenOn(getContentContainer(), true);
        // Orientation and fullscreen are reapplied on each resume, so changes to the tablet layout
        // choice or the fullscreen preference take effect when a screen comes back.
        updateOrientation();
        resumeTime = System.currentTimeMillis();
        updateFullscreen();
        String screenName = getScreenName();
        if (screenName == null) {
            screenName = "unnamed";
        }
        // Recorded for crash reports, with a null screen name stored as "unnamed".
        FlipboardManager.getFlipboardManager().getCrashInfo().lastEnteredScreen = screenName;
        FlipboardManager.getFlipboardManager().getCrashInfo().breadcrumbs.add(screenName);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        visible = true;

        // A confirmed address, from the launch intent or copied in by onNewIntent, opens a
        // thank-you alert and logs its enter event. The exit event is logged when the alert is
        // dismissed.
        String confirmedEmail = AndroidUtils.consumeStringExtra(getIntent(), "confirmedEmailAddress");
        if (confirmedEmail != null && !StringUtils.isEmpty(confirmedEmail)) {
            String message = String.format(getString(R.string.confirm_email_follow_up_completion_alert_message), confirmedEmail);
            AlertDialogFragment tipDialog = new AlertDialogFragment();
            tipDialog.setTitleRes(R.string.confirm_email_follow_up_completion_alert_title);
            tipDialog.setMessage(message);
            tipDialog.setCallback(new DialogCallback() {
                @Override
                public void onDismiss(DialogFragment dialog) {
                    UsageEvent exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                    exitEvent.set("type", "email_confirmed");
                    exitEvent.submit();
                }
            });
            tipDialog.show(this, "thanks_dialog");
            UsageEvent enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert);
            enterEvent.set("type", "email_confirmed");
            enterEvent.submit();
            // Only a "flipboard" account whose email equals the confirmed address is updated,
            // after which the user is refreshed.
            Account account = FlipboardManager.getFlipboardManager().getCurrentUser().getAccount("flipboard");
            // mark the current user's email as confirmed
            if (account != null && confirmedEmail.equals(account.getEmail())) {
                account.getUserService().setConfirmedEmail(true);
                FlipboardManager.getFlipboardManager().refreshUser();
            }
        }

        // Results stored by onRequestPermissionsResult are published once here. The field is then
        // cleared so they are not emitted again.
        ArrayMap<String, Boolean> permissionResults = this.permissionResults;
        if (permissionResults != null) {
            permissionResultsSubject.onNext(permissionResults);
            this.permissionResults = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A failure in the platform's state saving is logged, and activeTime is still written so
        // onRestoreInstanceState can add it back.
        try {
            super.onSaveInstanceState(outState);
        }catch (Exception e) {
            CrashlyticsLogger.logException(e, null);
        }

        outState.putLong("state_active_time", activeTime);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false means no search UI is started from this activity.
        return false;
    }

    @Override
    protected void onStart() {
        // Registered with the manager before super.onStart. onStop unregisters first, pairing the
        // two.
        FlipboardManager.getFlipboardManager().registerActivity(this);
        FlipboardActivity.LOG.d("activity start: %s", getClass().getName());
        super.onStart();
        lifecycleSubject.onNext(LifecycleEvent.START);
    }

    @Override
    protected void onStop() {
        flipboardManager.unregisterActivity(this);
        // STOP is emitted before super.onStop.
        lifecycleSubject.onNext(LifecycleEvent.STOP);
        try{
            super.onStop();
        }catch (Exception e) {
            LOG.w(e);
            try{
                super.onStop();
            }catch (Exception ee){
                FlipLog.MAIN.error(ee);
            }
        }
        FlipboardActivity.LOG.d("activity stop: %s", getClass().getName());
    }

    /**
     * Dismiss a dialog only while the activity is resumed
     */
    public void dismissDialogSafely(DialogInterface dialogInterface) {
        if (isActivityResumed()) {
            try {
                dialogInterface.dismiss();
            }catch (Exception exception) {
                FlipLog.MAIN.error(exception);
            }
        }
    }

    /**
     * Create a ProgressDialogBuilder object for showing a progress
     */
    public ProgressDialogBuilder createProgressBuilder() {
        return new ProgressDialogBuilder();
    }

    /** A new ProgressDialogBuilder, as createProgressBuilder(). */
    public ProgressDialogBuilder getProgressIndicator() {
        return createProgressBuilder();
    }

    /** Same as dismissProgressDialog(). */
    public void dismissProgressIndicator() {
        dismissProgressDialog();
    }

    /**
     * Dismiss a registered progress dialog
     */
    public void dismissProgressDialog() {
        SnackbarHelper.trace("FlipboardActivity:dismissProgressDialog");
        // Removing the pending runnable means a delayed dialog whose work ends within the delay
        // never appears.
        if (progressRunnable != null) {
            flipboardManager.removeRunnable(progressRunnable);
            progressRunnable = null;
        }
        // The dialog is dismissed only while the activity is visible; otherwise the field is kept.
        // Pending fragment transactions run first, so a show still queued is committed before the
        // dismiss.
        if (progressDialog != null && visible) {
            getSupportFragmentManager().executePendingTransactions();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Show a progress dialog based upon the values specified in the ProgressDialogBuilder
     */
    ProgressDialogFragment showProgressDialog(final ProgressDialogBuilder progressDialogBuilder) {
        final String message = progressDialogBuilder.message;
        final boolean delayed = progressDialogBuilder.delayed;
        final boolean cancelable = progressDialogBuilder.cancelable;
        SnackbarHelper.trace("FlipboardActivity:showProgressDialog");
        // Only one progress dialog exists per activity. A second show while one is held just
        // replaces the message and keeps the first call's other settings.
        if (progressDialog != null) {
            progressDialog.updateMessage(message);
            return progressDialog;
        }
        progressDialog = new ProgressDialogFragment();
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setBlocking(progressDialogBuilder.blocking);
        progressDialog.setIndeterminate(progressDialogBuilder.indeterminate);
        // The show is posted rather than done at once. When it runs, the runnable checks again
        // that the dialog was not dismissed meanwhile and that the activity is visible.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                FlipboardActivity activity = FlipboardActivity.this;
                if (activity.progressDialog != null && activity.visible) {
                    activity.progressDialog.show(activity.getSupportFragmentManager(), "loading");
                }
            }
        };
        // A delayed dialog waits 500 ms before showing; otherwise it is posted with no delay.
        int delay = delayed ? 500 : 0;
        flipboardManager.postDelayedRunnable(delay, progressRunnable);
        return progressDialog;
    }

    public FLToolbar getToolbar2() {
        return findViewById(R.id.toolbar);
    }

    /**
     * Interface for callbacks when activities on back press.
     */
    public interface OnBackPressedListener {
        /**
         *
         * @return true if the press should be consumed, or false if the press should continue
         * to propagate to any other listeners (and then the activity).
         */
        boolean consumeBackPress();
    }

    /** The name some callers give OnBackPressedListener. */
    public interface BackPressedListener extends OnBackPressedListener {
    }

    /**
     * Kept in registration order. onBackPressed walks a reversed copy.
     */
    private List<OnBackPressedListener> backPressListeners = new ArrayList<>();

    /**
     * Register to be notified when the back button is touched.
     */
    public void addOnBackPressedListener(OnBackPressedListener listener) {
        SnackbarHelper.trace("FlipboardActivity:registerOnBackPressedListener");
        // Duplicate registrations are ignored by the equals check, so a listener is asked at most
        // once per press.
        if (!backPressListeners.contains(listener)) {
            backPressListeners.add(listener);
        }
    }

    /**
     * Unregister a listener added with addOnBackPressedListener
     */
    public void removeOnBackPressedListener(OnBackPressedListener listener) {
        SnackbarHelper.trace("FlipboardActivity:unregisterOnBackPressedItem");
        backPressListeners.remove(listener);
    }

    /**
     * Receives the result of an activity started with a callback
     */
    public interface ActivityResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Restores the touch state saved by updateTouchState
     */
    public void restoreTouchState() {
        // Acts only during a save cycle begun by updateTouchState. It brings back the touch flag
        // saved then and clears the saving and sliding flags.
        if (viewModel.isSaving()) {
            this.touchEnabled = viewModel.isLoaded();
            viewModel.setSaving(false);
            viewModel.setReady(false);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        // Without the bottom sheet, the layout goes straight to the platform. With it, the layout
        // is inflated with no parent and passed to the View overload, which wraps it.
        if (!useBottomSheet) {
            super.setContentView(layoutResId);
        } else {
            setContentView(getLayoutInflater().inflate(layoutResId, null));
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        try {
            // An orientation failure is logged together with the requested value instead of
            // propagating.
            super.setRequestedOrientation(requestedOrientation);
        } catch (Exception e) {
            CrashlyticsLogger.logException(e, "Orientation: " + requestedOrientation);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // If canResolveIntent rejects the intent, a short toast is shown and nothing starts.
        if (AgentInfoHolder.canResolveIntent(this, intent)) {
            // Set before the start so that dispatchTouchEvent drops touches until onResume clears
            // it.
            launchingActivity = true;
            // The extra is added only when absent, so a value set by the caller is kept.
            if (!intent.hasExtra("launched_by_flipboard_activity")) {
                intent.putExtra("launched_by_flipboard_activity", true);
            }
            super.startActivity(intent);
        } else {
            AndroidUtils.showShortToastRes(this, R.string.activity_to_resolve_intent_not_found);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Routed through the callback path with no listener, so the resolve check, tag and launch
        // flag apply to plain result requests too.
        startActivityWithCallback(intent, requestCode, null);
    }

    public void startActivityWithCallback(Intent intent, int requestCode, ActivityResultListener resultListener) {
        startActivityWithCallbackAndOptions(intent, requestCode, resultListener, null);
    }

    public void startActivityWithCallbackAndOptions(Intent intent, int requestCode, ActivityResultListener resultListener, Bundle options) {
        if (!AgentInfoHolder.canResolveIntent(this, intent)) {
            AndroidUtils.showShortToastRes(this, R.string.activity_to_resolve_intent_not_found);
            return;
        }
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true);
        }
        if (resultListener != null) {
            // Double-checked creation under this activity's lock. The synchronized map then allows
            // puts and removes from any thread, and a second listener for the same request code
            // replaces the first.
            if (viewModel.getPageStates() == null) {
                synchronized (this) {
                    if (viewModel.getPageStates() == null) {
                        viewModel.setPageStates(Collections.synchronizedMap(new ArrayMap<>()));
                    }
                }
            }
            viewModel.getPageStates().put(requestCode, resultListener);
        }
        launchingActivity = true;
        // Calls the superclass's three-argument method directly, bypassing this class's override
        // of it.
        super.startActivityForResult(intent, requestCode, options);
    }

    public Observable<Boolean> requestPermission(final String permission) {
        // The stream takes the first map that contains the permission, maps it to its grant flag,
        // and completes.
        final Observable<Boolean> result = permissionResultsSubject.hide()
                .filter(new Predicate<Map<String, Boolean>>() {
                    @Override
                    public boolean test(Map<String, Boolean> permissionResults) {
                        return permissionResults.containsKey(permission);
                    }
                })
                .map(new Function<Map<String, Boolean>, Boolean>() {
                    @Override
                    public Boolean apply(Map<String, Boolean> permissionResults) {
                        return permissionResults.get(permission);
                    }
                })
                .take(1L);

        // When the permission is not granted, the system request uses request code 1, and the
        // answer arrives through onRequestPermissionsResult and onResumeFragments. When it is
        // already granted, a grant is posted, so the caller must subscribe to the returned
        // Observable before that runnable runs.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {permission}, 1);
        } else {
            FlipboardManager.getFlipboardManager().postRunnable(new Runnable() {
                @Override
                public void run() {
                    ArrayMap<String, Boolean> permissionResults = new ArrayMap<>();
                    permissionResults.put(permission, Boolean.TRUE);
                    permissionResultsSubject.onNext(permissionResults);
                }
            });
        }

        return result;
    }

    public void setBottomSheetEnabled(boolean useBottomSheet) {
        this.useBottomSheet = useBottomSheet;
    }

    public View getContentContainer() {
        // With the bottom sheet, its content view is the container; otherwise the platform's
        // content frame is used.
        if (bottomSheetLayout != null) {
            return bottomSheetLayout.getContentView();
        }
        return findViewById(android.R.id.content);
    }

    /**
     * Lifecycle events of this activity
     */
    @Override
    public Observable<LifecycleEvent> lifecycleObservable() {
        // hide() keeps callers from casting back to the subject and pushing events.
        return lifecycleSubject.hide();
    }

    public void updateFullscreen() {
        if (prefs.getBoolean("fullscreen", false)) {
            if (!fullscreen) {
                fullscreen = true;
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            if (fullscreen) {
                fullscreen = false;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the locale override, so this activity's resources
        // follow the chosen locale. prefs is already set by field initialization when this runs.
        super.attachBaseContext(LocaleManager.applyLocaleOverride(newBase, prefs, false));
    }

    protected void updateOrientation() {
        // Tablet layouts follow the user's rotation, and other devices are locked to portrait.
        if(FlipboardManager.getFlipboardManager().shouldUseTabletLayout()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void setFlipView(FlipView flipView) {
        this.flipView = flipView;
    }

    public class ProgressDialogBuilder {
        /**
         * Defaults are the loading string, shown at once, cancelable, blocking and indeterminate.
         */
        String message = getString(R.string.loading);
        boolean delayed = false;
        boolean cancelable = true;
        boolean blocking = true;
        boolean indeterminate = true;

        ProgressDialogBuilder() {}

        /** The same transformer as loadingTransformer: the dialog shows while the Observable runs. */
        public <T> ObservableTransformer<T, T> build() {
            return loadingTransformer();
        }

        public ProgressDialogBuilder setIndeterminate(boolean indeterminate) {
            this.indeterminate = indeterminate;
            return this;
        }

        /**
         * A Transformer to allow a standard loading indicator for an Observable whose execution
         * is time consuming
         *
         * @return An RX transformer
         */
        public <T> ObservableTransformer<T, T> loadingTransformer() {
            return new ObservableTransformer<T, T>() {
                @Override
                public ObservableSource<T> apply(Observable<T> source) {
                    // On subscribe, a fresh builder with this builder's settings shows the dialog
                    // on the main thread. doFinally dismisses it on the main thread after
                    // completion, error or disposal. Because there is one dialog per activity, the
                    // first stream to end dismisses it for all.
                    return source.doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) {
                            FlipboardManager.getFlipboardManager().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    createProgressBuilder()
                                            .setMessage(message)
                                            .setDelayed(delayed)
                                            .setCancelable(cancelable)
                                            .setBlocking(blocking)
                                            .setIndeterminate(indeterminate)
                                            .show();
                                }
                            });
                        }
                    }).doFinally(new Action() {
                        @Override
                        public void run() {
                            FlipboardManager.getFlipboardManager().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                }
                            });
                        }
                    });
                }
            };
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ProgressDialogBuilder setBlocking(boolean blocking) {
            this.blocking = blocking;
            return this;
        }

        public ProgressDialogBuilder setMessageRes(int message) {
            // Resolves the resource id to its string right away.
            return setMessage(getString(message));
        }

        public ProgressDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ProgressDialogFragment show() {
            // Goes through showProgressDialog, so an already open dialog only takes this builder's
            // message.
            return showProgressDialog(this);
        }

        public ProgressDialogBuilder setDelayed(boolean delayed) {
            this.delayed = delayed;
            return this;
        }
    }

    /**
     * Show an alert dialog only while the activity is resumed
     */
    public AlertDialog showAlertDialogSafely(MaterialAlertDialogBuilder builder) {
        // Returns the shown dialog, or null when the activity is not resumed or when create or
        // show throws.
        if (this.isActivityResumed()) {
            try {
                AlertDialog dialog = builder.create();
                dialog.show();
                return dialog;
            } catch (Exception exception) {
                FlipLog.MAIN.error(exception);
                return null;
            }
        }
        return null;
    }

    /**
     * Show a dialog. This method will not execute if the activity is not currently resumed
     *
     * @param dialog The dialog to show
     */
    public void showDialogSafely(Dialog dialog) {
        // When the activity is not resumed, nothing is shown and nothing is thrown.
        if (this.isActivityResumed()) {
            try {
                dialog.show();
            } catch (Exception exception) {
                FlipLog.MAIN.error(exception);
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Only tags the intent. This override neither checks resolution nor sets the launch flag.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true);
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void setContentView(View contentView) {
        if (useBottomSheet) {
            // The given view becomes the sheet's content, and the sheet becomes the activity's
            // content view, with a fixed id, dimmed content and a scaling transition.
            bottomSheetLayout = new BottomSheetLayout(this);
            bottomSheetLayout.setShouldDimContentView(true);
            bottomSheetLayout.setDefaultViewTransformer(new ScaleSheetTransition());
            bottomSheetLayout.setContentView(contentView);
            bottomSheetLayout.setId(R.id.bottom_sheet_layout_id);
            contentView = bottomSheetLayout;
        }
        super.setContentView(contentView);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Only tags the intent, with no resolution check and no launch flag.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true);
        }
        super.startActivity(intent, options);
    }
}
