/*
 * Runs the first-launch onboarding screen. It is a horizontal flip view whose first page is a
 * cover and whose later pages are the category selector, all built by FirstLaunchPagerAdapter from
 * the first-launch config. Tapping a tile toggles that section in the shared first-run section
 * collection, and the adapter's done button is enabled only while at least minSelectedSections are
 * chosen. The get-started and login buttons either start first launch directly or open the login
 * screen, whose result comes back through loginCallback. Usage enter and exit events are sent on
 * page changes, resume and pause, and exitLogged and loggedInDuringFlow decide which of them fire.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import app.ads2.FirstLaunchManager;
import app.ads2.FirstLaunchUtil;
import helpers.FlipItReferral;

import app.firstlaunch.FirstLaunchPagerAdapter;

import app.util2.AndroidUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import flipboard.core.R;
import flipboard.flip.FlipView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

import flipboard.login.LoginResult;
import flipboard.login.OnboardingController;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import scheduler.MainThreadScheduler;

import rx.DisposableObserver;
import rx.LifecycleUtil;

public class FirstLaunchCategoryPickerActivity extends FlipboardActivity {
	/**
	 * Static, so every instance shares it. onLoginClicked sets it, onResume clears it, and onPause
	 * reads it to report the exit as successful when the user went off to log in.
	 */
	private static boolean loggedInDuringFlow;

	private long lastTapTime = 0L;
	private int tapCount = 0;
	private FlipView flipView;
	/**
	 * Cleared on each resume. onDestroy schedules the onboarding reminder only while this is false
	 * and first launch is still pending.
	 */
	private boolean reminderHandled;
	/**
	 * Page last reported in usage events. The flip-state listener compares it with the page now
	 * shown to detect a real change of page type.
	 */
	private PickerPage currentPageType;
	private FirstLaunchPagerAdapter categoryAdapter;
	// Minimum number of selected sections required to allow the "done" button to be set enabled
	private static int minSelectedSections = 1;

	private String navFrom;
	private String partnerId;
	/**
	 * True once an exit event has been sent or a login succeeded. It suppresses the exit event in
	 * onPause and the enter event in onResume, and a failed login clears it so both fire again.
	 */
	private boolean exitLogged;

	/**
	 * Receives the result of the login screen opened with request code 1337. A new account goes on
	 * to first launch through a posted runnable, while logging into an existing account ends
	 * onboarding and restarts through LaunchActivity.
	 */
	private Function1<LoginResult, Unit> loginCallback = new Function1<LoginResult, Unit>() {
		@Override
		public Unit invoke(LoginResult loginResult) {
			if (loginResult.getSuccess()) {
				exitLogged = true;
				if (!loginResult.getLoggedIntoExistingAccount()) {
					FlipboardManager.getInstance().postRunnable(new Runnable() {
						@Override
						public void run() {
							FirstLaunchManager.startFirstLaunch(FirstLaunchCategoryPickerActivity.this);
						}
					});
				} else {
					// An existing account skips section picking, so first launch is marked done
					// and no pending sync or store-referral redirect key is left behind.
					FlipboardManager.getInstance().markFirstLaunchDone();
					FlipboardManager.getInstance().setPendingSync(false);
					FlipboardManager.getInstance().getPreferences().edit().remove("key_playstore_flipit_redirect").apply();
					Intent intent = LaunchActivity.newIntent(FirstLaunchCategoryPickerActivity.this, "firstlaunch");
					// NEW_TASK together with CLEAR_TASK drops this activity and the rest of the
					// back stack, so back cannot return to onboarding.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("from_first_launch", true);
					startActivity(intent);
				}
			} else {
				exitLogged = false;
			}
			return null;
		}
	};

	public void onTileClicked(View view) {
		// Each tile carries its FirstRunSection as the view tag. The tile is rebound with the new
		// state so its look matches the selection.
		FirstRunSection section = (FirstRunSection) view.getTag();
		boolean enabled = toggleSection(section);
		SelectCategoriesGrid.bindTile(this, view, (FLStaticTextView) view.findViewById(R.id.first_run_tile_title), section, enabled);
	}

	/**
	 * Toggles membership: remove returns false when the section was not selected, and in that case
	 * the section is added. It returns the new state and rechecks the done button. With
	 * minSelectedSections at 1, selecting a first section gives size 1 and enables the button, and
	 * deselecting it gives 0 and disables it again.
	 */
	private boolean toggleSection(FirstRunSection section) {
		boolean enabled = false;
		if (!FlipboardManager.getInstance().getFirstRunSections().remove(section)) {
			FlipboardManager.getInstance().getFirstRunSections().add(section);
			enabled = true;
		}
		categoryAdapter.setDoneEnabled(FlipboardManager.getInstance().getFirstRunSections().size() >= minSelectedSections);
		return enabled;
	}

	/**
	 * Always reports the category selector as the page left, with success 1. It then sets
	 * exitLogged so that onPause does not send a second exit event.
	 */
	private void logExitEvent(boolean existingUser) {
		UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
		event.set(UsageEvent.CommonEventData.nav_from, navFrom);
		event.set(UsageEvent.CommonEventData.partner_id, partnerId);
		event.set(UsageEvent.CommonEventData.type, PickerPage.category_selector);
		if (existingUser) {
			event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
		} else {
			event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
		}
		event.set(UsageEvent.CommonEventData.success, 1);
		event.submit();
		this.exitLogged = true;
	}

	public void onGetStarted() {
		logExitEvent(false);
		// When login can be skipped, first launch starts at once; otherwise the login screen opens
		// and loginCallback decides what follows.
		if (FlipboardManager.getInstance().shouldSkipLogin()) {
			FirstLaunchManager.startFirstLaunch(this);
		} else {
			AccountLoginActivity.startForResultOf(this, "firstlaunch", null, false, true, false, false, false, 1337, loginCallback);
		}
	}

	public void onLoginClicked() {
		// Set before leaving so that the onPause which follows reports success 1 instead of 0.
		loggedInDuringFlow = true;
		FlipboardManager.getInstance().setBundle(null);
		AccountLoginActivity.startForResultOf(this, "firstlaunch", null, true, true, false, false, false, 1337, loginCallback);
	}

	public void onSkip() {

	}

	public final PickerPage getCurrentPageType() {
		// Index 0 is the cover, and every other index counts as the category selector.
		return (flipView.getCurrentPageIndex() == 0) ? PickerPage.cover : PickerPage.category_selector;
	}

	@Override
	public String getScreenName() {
		return "firstlaunch";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The screen is only shown during first launch. A missing config also finishes the
		// activity, since the pages are built from it.
		if (!FlipboardManager.getInstance().isFirstLaunch()) {
			finish();
			return;
		}

		ConfigFirstLaunch config = OnboardingController.INSTANCE.getFirstLaunchConfig();

		if (config == null) {
			FlipLog.MAIN.error("Exception loading first launch config, can't create a new flipboard now");
			finish();
			return;
		}

		touchEnabled = false;

		// reset the user data when nobody is logged in
		if (!flipboardManager.getCurrentUser().isLoggedIn()) {
			flipboardManager.resetUserData();
			flipboardManager.setPendingSync(false);
		}

		// figure out which toggles should be on by default
		for (FirstRunSection section : config.SectionsToChooseFrom) {
			// Preselected sections enter the shared collection before the done-button state is
			// computed further down, so they count towards minSelectedSections.
			if (section.preselected) {
				FlipboardManager.getInstance().getFirstRunSections().add(section);
			}
		}

		// grab tracking info
		Intent intent = getIntent();
		navFrom = intent.getStringExtra("flipboard_nav_from");
		partnerId = intent.getStringExtra("usage_partner_id");

		// handle a flipit referral coming from the play store
		if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
			// elapsedRealtime is monotonic, so the 2000 ms window below is not affected by
			// wall-clock changes.
			final long startTime = SystemClock.elapsedRealtime();

			// Bound to the activity lifecycle and delivered on the main thread. A response
			// arriving within 2000 ms, say at 1500 ms, launches the referral and finishes this
			// screen; one arriving at 2500 ms is only logged, and onboarding carries on.
			OnboardingController.lengthenUrlResponses.compose(LifecycleUtil.bindLifecycle(this))
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new DisposableObserver<LengthenURLResponse>() {
								@Override
								public void onNext(LengthenURLResponse response) {
									if (SystemClock.elapsedRealtime() - startTime > 2000L) {
										FlipLog.MAIN.info("FirstLaunchCategoryPickerActivity handle timeout");
									} else {
										FlipLog.MAIN.info("FirstLaunchCategoryPickerActivity handling flipit referral");
										FlipItReferral.launchReferral(FirstLaunchCategoryPickerActivity.this, response.result, "firstlaunch", null);
										FirstLaunchCategoryPickerActivity.this.finish();
									}
								}

								@Override
								public void onError(Throwable e) {
								}
							});
		}

		// Create the flipview
		flipView = new FlipView(this);
		flipView.setOrientation(FlipView.Orientation.HORIZONTAL);
		View topView = new View(this);
		topView.setBackgroundColor(AndroidUtils.getColorById(this, R.color.header_grey));
		// Grey views fill the space revealed when flipping past the first or last page.
		flipView.setOverFlipStartPage(topView, null);
		View bottomView = new View(this);
		bottomView.setBackgroundColor(AndroidUtils.getColorById(this, R.color.header_grey));
		flipView.setOverFlipEndPage(bottomView, null);
		setFlipView(flipView);

		flipView.addOnFlipStateListener(new Function1<FlipView.FlipState, Unit>() {
			@Override
			public Unit invoke(FlipView.FlipState scrollState) {
				// Events are sent only after a flip settles, and only if it landed on a different
				// page type. Updating currentPageType afterwards stops repeated IDLE states on the
				// same page from logging again.
				if (scrollState == FlipView.FlipState.IDLE) {
					PickerPage currentPage = getCurrentPageType();
					if (currentPageType != currentPage) {
						UsageEvent exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
						exitEvent.set(UsageEvent.CommonEventData.type, currentPageType);
						// Flipping back out of the selector counts as failure, while leaving the
						// cover counts as success.
						if (currentPageType == PickerPage.category_selector) {
							exitEvent.set(UsageEvent.CommonEventData.success, 0);
						} else if (currentPageType == PickerPage.cover) {
							exitEvent.set(UsageEvent.CommonEventData.success, 1);
						}

						UsageEvent enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
						enterEvent.set(UsageEvent.CommonEventData.type, currentPage);
						if (PickerPage.cover == getCurrentPageType()) {
							// track the number of times the cover view has been shown
							int viewCount = FlipboardManager.getInstance().getPreferences().getInt("app_view_count", 0) + 1;
							SharedPreferences prefs = FlipboardManager.getInstance().getPreferences();
							prefs.edit().putInt("app_view_count", viewCount).apply();
							enterEvent.set(UsageEvent.CommonEventData.view_count, viewCount);
						}

						if (!FlipboardManager.getInstance().getCurrentUser().isLoggedIn()) {
							exitEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
							enterEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
						} else {
							exitEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
							enterEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
						}
						exitEvent.submit();
						enterEvent.submit();

						currentPageType = currentPage;
					}
				}
				return Unit.INSTANCE;
			}
		});

		// hook up all the buttons
		final View.OnClickListener tileClickedListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onTileClicked(view);
			}
		};
		final View.OnClickListener getStartedClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onGetStarted();
			}
		};

		// the user came from the reminder notification
		if (AndroidUtils.consumeBooleanExtra(intent, "extra_from_reminder_notification", false)) {
			FirstLaunchReminderReceiver.handleReminderTap();
		}

		View.OnClickListener onSkipClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSkip();
			}
		};
		View.OnClickListener onLoginClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onLoginClicked();
			}
		};

		categoryAdapter = new FirstLaunchPagerAdapter(this,
				config, onLoginClickListener, getStartedClickListener, tileClickedListener, onSkipClickListener);
		flipView.setAdapter(categoryAdapter);

		// Saved state wins over the launch extra, and -1 (no extra) leaves the view on its first
		// page. For example, a saved flip_position of 1 reopens on the category selector after
		// recreation.
		int flip_position = (savedInstanceState != null ? savedInstanceState.getInt("flip_position") : intent.getIntExtra("extra_first_launch_start_page", -1));
		if (flip_position >= 0) {
			flipView.flipToPage(flip_position, false);
		}
		// Computed after preselection so that the button reflects preselected sections from the
		// start.
		categoryAdapter.setDoneEnabled(FlipboardManager.getInstance().getFirstRunSections().size() >= minSelectedSections);
		setContentView(flipView);
		// Set after the start page is chosen, so the first settled flip is compared with the page
		// actually shown.
		currentPageType = getCurrentPageType();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// schedule the onboarding reminder if the user left while first launch is still pending
		if (!reminderHandled && FlipboardManager.getInstance().isFirstLaunch()) {
			FirstLaunchReminderReceiver.scheduleReminder(FirstLaunchCategoryPickerActivity.this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		boolean isNewUser = !FlipboardManager.getInstance().getCurrentUser().isLoggedIn();
		// An exit event is sent here only for a user who is not logged in and has not already left
		// through get-started or login.
		if (!this.exitLogged && isNewUser) {
			UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
			event.set(UsageEvent.CommonEventData.nav_from, navFrom);
			event.set(UsageEvent.CommonEventData.partner_id, partnerId);
			event.set(UsageEvent.CommonEventData.type, getCurrentPageType());

			if (!loggedInDuringFlow) {
				event.set(UsageEvent.CommonEventData.success, 0);
			} else {
				// the user went on to log in during the flow,
				// treat this as a successful onboarding flow
				event.set(UsageEvent.CommonEventData.success, 1);
			}
			event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
			event.submit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		FirstLaunchUtil.showFirstLaunchDialogs(this);

		// Returning to the screen cancels any reminder and resets the flags that onPause and
		// onDestroy consult.
		FirstLaunchReminderReceiver.cancelReminder(this);
		reminderHandled = false;

		// Cleared here so that a login started during an earlier visit does not mark a later pause
		// as successful.
		loggedInDuringFlow = false;
		boolean isNewUser = !FlipboardManager.getInstance().getCurrentUser().isLoggedIn();
		if (!exitLogged) {
			PickerPage currentPage = getCurrentPageType();
			// Enter is logged for the category selector for any user, but for the cover only when
			// nobody is logged in. The cover case also bumps app_view_count, as the flip listener
			// does.
			if ((isNewUser && PickerPage.cover == currentPage)
							|| PickerPage.category_selector == currentPage) {
				UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
				event.set(UsageEvent.CommonEventData.nav_from, navFrom);
				event.set(UsageEvent.CommonEventData.partner_id, partnerId);
				event.set(UsageEvent.CommonEventData.type, currentPage);
				if (isNewUser && PickerPage.cover == currentPage) {
					// track the number of times the cover view has been shown
					int viewCount = prefs.getInt("app_view_count", 0) + 1;
					prefs.edit().putInt("app_view_count", viewCount).apply();
					event.set(UsageEvent.CommonEventData.view_count, viewCount);
				}
				if (isNewUser) {
					event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
				} else {
					event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
				}
				event.submit();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Read back as flip_position in onCreate to restore the page after recreation.
		state.putInt("flip_position", flipView.getCurrentPageIndex());
	}

	/**
	 * Matches getCurrentPageType: cover for index 0 and category_selector for every other index.
	 * The constants themselves are sent as the event type value.
	 */
	public enum PickerPage {
		cover,
		category_selector
	}
}
