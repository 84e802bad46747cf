/*
 * Runs a comments screen for one feed item: it shows the item's comments and lets the user post a
 * new comment or a reply, on phones inside a bottom sheet and on tablets as a
 * finish-on-touch-outside-disabled window. Callers build the launch intent with createIntent,
 * which caches the item; onCreate then resolves the section and item from the extras and finishes
 * at once if either is missing. onCreate also picks the posting service and wires the input box,
 * send button and a CommentReplyState that the input, the comments view and sendComment all share.
 * sendComment posts off the main thread and handles the result on it. A draft is kept across
 * recreation through the comments view's static cache, written in onSaveInstanceState and read
 * back in onResume.
 */
package flipboard.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import app.ads2.IntentLauncher;
import app.ads2.MentionBuilder;
import app.ads2.SignInManager;
import app.ads2.UserCommsManager;
import app.comments.CommentReplyState;
import app.comments.ReplyMode;
import app.usage.UsageEventFactory;
import app.util.AgentInfoHolder;
import util.MathUtils;
import app.util2.AndroidUtils;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.SheetViewTransformer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import community.GroupJoinPrompt;

import flipboard.core.R;
import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.ItemFromServer;
import flipboard.model.UserService;
import flipboard.service.Account;
import flipboard.service.ConfigHolder;
import flipboard.service.DialogUtils;
import flipboard.service.FeedAdManager;
import flipboard.service.FeedItemCache;
import flipboard.service.FeedItemValidator;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceAccountPrompts;
import flipboard.service.UserSession;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.SocialHelper;

import java.util.List;
import java.util.Map;

import kotlin.Unit;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jakewharton.rxbinding4.widget.RxTextView;
import rx.LifecycleUtil;
import rx.ObserverAdapter;

/**
 * Allows displaying and writing comments on the given {@link FeedItem}.
 */
public final class CommentsActivity extends FlipboardActivity {
    /**
     * {@link Section} that the comments are for.
     */
    Section section;
    /**
     * {@link FeedItem} that the comments are for.
     */
    FeedItem item;
    /**
     * A quick reference to the primaryItem of {@link #item}. May be the item itself.
     */
    FeedItem primaryItem;
    /**
     * {@link ConfigService} of the service the comments are posted to.
     */
    ConfigService configService;

    /**
     * Comments list; on phones it is inflated and handed to the bottom sheet, on tablets it is
     * found in the inflated layout.
     */
    CommentsView commentsView;

    /**
     * Holds the input row; when it is GONE the sheet transformer leaves the row and button
     * untouched.
     */
    View inputContainer;
    FLMentionEditText inputText;
    FloatingActionButton inputFab;

    /**
     * Pixel size of the container_margin dimension, read once in onCreate.
     */
    int containerMargin;
    /**
     * Tracks whether the user is commenting on the item or replying to a comment, and which one;
     * built around inputText in onCreate and shared with the comments view and mention watcher.
     */
    private CommentReplyState replyState;
    /**
     * Read from the current user when the activity object is constructed, so it holds for the
     * whole screen; when true the input is disabled and hidden and the keyboard is not raised.
     */
    private final boolean commentsDisabled = FlipboardManager.getFlipboardManager().getCurrentUser().shouldSyncLocally();
    /**
     * Caches the item for its section so onCreate can find it again by id string. onCreate also
     * reads from_user and show_preview, which this method does not set, so they stay null and
     * false unless the caller adds them.
     */
    public static Intent createIntent(Context context, Section section, FeedItem item, String flippedNavFrom, boolean showKeyboard) {
        FeedItemCache.putItemForSection(section, item);
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("sid", section.getRemoteId());
        intent.putExtra("item_id_string", item.getIdString());
        intent.putExtra("flipboard_nav_from", flippedNavFrom);
        intent.putExtra("show_keyboard", showKeyboard);
        return intent;
    }

    /**
     * Posts the current input as a comment, or as a reply when the reply state says so; anyway is
     * true only when the user picked post anyway on the toxic-comment warning. Without an account
     * for the posting service, a login is started instead. After the Flipboard sign-up flow
     * completes, the send is retried. After the generic login, only configService is updated, and
     * the user has to send again.
     */
    public void sendComment(final boolean anyway) {
        Account account = ActivityUtils.getCurrentUser().findAccountByService(configService.id);
        if (account == null) {
            if ("flipboard".equals(configService.id) && SignInManager.INSTANCE.getHasPendingAccountDetails()) {
                AccountLoginActivity.startForResultOf(this, "social_card_view", new TopicItem(null), false,
                        false, false, true, false, REQUEST_LOGIN_TO_SOCIAL, it -> {
                    if (it.isSignUpOrLoginCompleted()) {
                        // Come back and call again now that an account is available
                        sendComment(false);
                    }

                    return Unit.INSTANCE;
                });
            } else {
                SocialHelper.requireLogin(this, configService, (success, configService) -> {
                    if (success) {
                        this.configService = configService;
                    }
                });
            }
        } else {

            // Text and mentions are captured now because resetInput, further down, clears the
            // field before the server answers; every failure path writes this text back.
            final List mentions = inputText.getMentions();
            String text = inputText.getStrippedText();

            // When the reply state names no specific item, the comment goes on the primary item.
            ItemFromServer itemFromServer = replyState.getFeedItem();
            if (itemFromServer == null) {
                itemFromServer = primaryItem;
            }

            String parentId = null;
            Commentary parent = replyState.getComment();
            // Replies are attached one level deep. Replying to comment B whose parentCommentId is
            // A posts with parentId A. Replying to top-level A posts with A's own id. In comment
            // mode parentId stays null.
            if (replyState.getReplyMode() == ReplyMode.REPLY_TO_COMMENT && parent != null) {
                parentId = parent.parentCommentId != null ? parent.parentCommentId : parent.id;
            }

            // The request runs on the io scheduler and its result is delivered on the main thread,
            // since every handler below touches views or starts activities.
            FlipboardManager.getFlipboardManager().getAccountService().getApi().postReply(itemFromServer.getSocialActivityId(), String.valueOf(text), mentions, parentId, anyway).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<FlapObjectResult<Map<String, Object>>>() {
                @Override
                public void onValue(FlapObjectResult<Map<String, Object>> flapObjectResult) {
                    if (flapObjectResult.success) {
                        // On success, a comment usage event is logged with tap_count set to the
                        // number of mentions sent.
                        UsageEvent event = UsageEventFactory.create(UsageEvent.EventCategory.item,
                                UsageEvent.EventAction.comment, section, primaryItem, primaryItem.getService(), -1);

                        if (item.isSection() && item.getSection() != null) {
                            event.set(UsageEvent.CommonEventData.method, item.getSection().remoteid);
                        }
                        event.set(UsageEvent.CommonEventData.tap_count, mentions.size());
                        event.submit(true);
                        // Only items that carry ad metric values log the comment ad flag.
                        AdMetricValues metricValues = item.getAdMetricValues();
                        if (metricValues != null) {
                            FeedAdManager.logAdMetricFlag(metricValues.getComment(), item.getFlintAd(), true, false);
                        }

                        // Reloads the comments so the new one appears, passing the same from_user
                        // extra that was used for the input hint.
                        CommentsActivity.this.commentsView.showComments(true, getIntent().getStringExtra("from_user"));
                    } else {
                        // Any failure puts the sent text back into the emptied input.
                        inputText.setText(text);
                        if (flapObjectResult.result != null) {
                            Map result = (Map) flapObjectResult.result;
                            Object action = result.get("action");
                            // A result map whose action is relogin sends the user to the service
                            // login screen; other result contents only restore the text.
                            if ("relogin".equals(action)) {
                                Intent intent = new Intent(CommentsActivity.this, ServiceLoginActivity.class);
                                intent.putExtra("service", configService.getService());
                                intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                                startActivity(intent);
                            }
                        } else if (flapObjectResult.errorcode == 1108) {
                            // The comment was flagged as toxic
                            inputText.setText(text);
                            // The config flag selects the screen-local dialog built below;
                            // otherwise the shared toxic-warning dialog from UserCommsManager is
                            // used.
                            boolean replaceDialogWithSubview = ConfigHolder.getConfig().getDisableUserCommsApi();

                            if (replaceDialogWithSubview) {
                                // The exit event is built before the dialog and submitted on
                                // dismiss. Only the Edit button adds target_id accept, so a
                                // dismiss by post anyway or back submits it without that value.
                                final UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
                                        .set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.toxic_warning_dialog)
                                        .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog);

                                inputText.setText(text);
                                final AlertDialog dialog = new MaterialAlertDialogBuilder(CommentsActivity.this).
                                        setTitle(R.string.toxic_comment_confirmation_title).setMessage(HtmlCompat.fromHtml(getString(R.string.toxic_comment_confirmation_message,
                                                ConfigHolder.getConfig().getCommunityGuidelinesURLString()), 0)).
                                        setNegativeButton(R.string.toxic_comment_confirmation_post_anyway_button, (dialog1, which) -> sendComment(true)).
                                        setPositiveButton(R.string.edit_button, (dialogInterface, i) -> {
                                            event.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept);
                                            // Edit puts the cursor at the end of the restored text
                                            // and reopens the keyboard.
                                            inputText.setSelection(text.length());
                                            AndroidUtils.focusAndShowKeyboard(inputText);
                                        }).
                                        setOnDismissListener(dialog1 -> event.submit()).create();
                                dialog.show();
                                // The message view is looked up after show(), once the dialog's
                                // views exist; a LinkMovementMethod makes the guidelines link in
                                // the HTML message tappable.
                                View messageView = dialog.findViewById(android.R.id.message);
                                if (messageView instanceof TextView) {
                                    ((TextView) messageView).setMovementMethod(LinkMovementMethod.getInstance());
                                }
                                // An enter event is logged for the dialog, matching the exit event
                                // submitted on dismiss.
                                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
                                        .set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.toxic_warning_dialog)
                                        .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog).submit();
                            } else {
                                UserCommsManager.INSTANCE.showToxicWarningDialog(CommentsActivity.this, (tag, which) -> {
                                    // A null button is ignored. Positive returns to editing, and
                                    // negative resends with anyway true, the same as the two
                                    // buttons of the local dialog.
                                    if (which != null) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            inputText.setSelection(text.length());
                                            AndroidUtils.focusAndShowKeyboard(inputText);
                                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                            sendComment(true);
                                        }
                                    }
                                    return Unit.INSTANCE;
                                });
                            }
                        } else if (flapObjectResult.errorcode == 1109) {
                            // This error shows the email verification prompt for the account found
                            // above, which is never null in this branch, then drops focus and
                            // hides the keyboard.
                            final UserService userService = account.getUserService();
                            ServiceAccountPrompts.INSTANCE.showEmailVerificationPrompt(CommentsActivity.this,
                                    section.getRemoteId(),
                                    section.getTitle(),
                                    userService.getEmail(),
                                    "comment", "social_card");
                            inputText.clearFocus();
                            AndroidUtils.hideKeyboardInActivity(CommentsActivity.this);
                        }
                    }
                }

                // Network or transport failure; the text is restored and an error dialog shown.
                @Override
                public void onError(Throwable throwable) {
                    String string;
                    String dialogTitle;
                    // Both cases use the same title; only the message differs, with an offline
                    // message when no network is connected.
                    if (FlipboardManager.getFlipboardManager().getNetworkManager().isConnected()) {
                        string = getString(R.string.reply_to_error_generic);
                        dialogTitle = getString(R.string.social_action_reply_to_error_title);
                    } else {
                        string = getString(R.string.reply_to_error_offline);
                        dialogTitle = getString(R.string.social_action_reply_to_error_title);
                    }

                    inputText.setText(text);
                    DialogUtils.showErrorDialog(CommentsActivity.this, dialogTitle, string, false);
                }
            });
            // Runs right after subscribing, not after the result, so the input clears at once
            // while the post is still in flight.
            resetInput();
        }
    }

    /**
     * Request code passed to the Flipboard account login started from sendComment.
     */
    private static final int REQUEST_LOGIN_TO_SOCIAL = 2421;

    /**
     * Hides the keyboard, drops tracked mentions and empties the field. When the posting service
     * enables default share text, it prefills mentions built from the primary item with the cursor
     * at the end. Needs configService and primaryItem set, so it is only called after onCreate
     * resolves them.
     */
    private void resetInput() {
        AndroidUtils.hideKeyboardInActivity(this);
        inputText.clearMentions();
        Editable text = inputText.getText();
        if (text != null) {
            text.clear();
        }
        if (configService.defaultShareTextEnabled) {
            String defaultText = MentionBuilder.buildMentions(primaryItem);
            inputText.setText(defaultText);
            inputText.setSelection(defaultText.length());
        }
    }

    @Override
    public String getScreenName() {
        return "social_card";
    }

    @Override
    public void finish() {
        // On phones the closing transition is replaced with no animation.
        super.finish();
        if (FlipboardManager.getFlipboardManager().isNotTablet()) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 26 and up the keyboard starts hidden and the window resizes around it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        setBottomSheetEnabled(false);

        setContentView(R.layout.comments_screen);
        ViewStub contentStub = (ViewStub) findViewById(R.id.comments_content_stub);
        // Phones inflate comments_content, which holds the bottom sheet. Tablets inflate
        // commentary_view directly, which holds the comments view.
        int layoutRes = FlipboardManager.getFlipboardManager().isNotTablet() ?
                R.layout.comments_content : R.layout.commentary_view;
        contentStub.setLayoutResource(layoutRes);
        contentStub.inflate();

        if (FlipboardManager.getFlipboardManager().isTablet()) {
            // On tablets a touch outside the window does not close the screen.
            setFinishOnTouchOutside(false);
        }

        inputContainer = findViewById(R.id.comments_input_container);
        inputText = (FLMentionEditText) findViewById(R.id.comments_input);
        inputText.setEnabled(!commentsDisabled);
        // Must exist before the send button and before watchMentions and the comments view, which
        // all read or change it.
        replyState = new CommentReplyState(inputText);
        inputFab = (FloatingActionButton) findViewById(R.id.comments_input_fab);
        inputFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment(false);
            }
        });

        containerMargin = getResources().getDimensionPixelSize(R.dimen.container_margin);

        updateTouchState(false, false);

        Intent intent = getIntent();
        String sectionId = intent.getStringExtra("sid");
        // A section id not known to the user gets a new section, registered as hidden, so the item
        // lookup below has something to search.
        if (sectionId != null) {
            section = ActivityUtils.getCurrentUser().findSectionById(sectionId);
            if (section == null) {
                // No section is known for this id, so create one and add it as hidden
                section = new Section(sectionId, null, null, "flipboard", null, false);
                FlipboardManager.getFlipboardManager().getCurrentUser().addHiddenSection(section);
            }
        }

        String username = intent.getStringExtra("from_user");
        if (!TextUtils.isEmpty(username)) {
            String hint = String.format(getString(R.string.reply_to_user_button_title), username);
            inputText.setHint(hint);
        }
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = actionId == EditorInfo.IME_ACTION_DONE;
                if (handled) {
                    sendComment(false);
                }
                return handled;
            }
        });

        String itemIdString = intent.getStringExtra("item_id_string");
        if (itemIdString != null && section != null) {
            // The item is looked up across the whole section, then passed through
            // resolveActivityItem, whose result is what the screen uses.
            item = section.findItemInAll(itemIdString);
            item = FeedItemValidator.resolveActivityItem(item);
        }

        // Without both a section and an item nothing can be shown or posted, so the screen closes;
        // the return keeps the code below from reading null fields.
        if (item == null || section == null) {
            finish();
            return;
        }
        primaryItem = item.getPrimaryItem();


        // Items with social context, or Google Reader items, post to the primary item's own
        // service. All others post to the flipboard service.
        if (item.hasSocialContext() || item.isGoogleReaderItem()) {
            configService = FlipboardManager.getFlipboardManager().getConfigServiceOrDefault(primaryItem.getService());

        } else {
            configService = FlipboardManager.getFlipboardManager().getConfigServiceOrDefault("flipboard");
        }

        // The input is shown only when the primary item accepts replies and comments are not
        // disabled for the user; otherwise the input and send button are removed from layout.
        if (primaryItem.getCanReply() && !commentsDisabled) {
            inputContainer.setVisibility(View.VISIBLE);
            resetInput();
        } else {
            inputContainer.setVisibility(View.GONE);
            inputFab.setVisibility(View.GONE);
        }

        inputText.watchMentions(this, primaryItem.getService(), replyState);

        boolean showPreview = intent.getBooleanExtra("show_preview", false);

        // Only phones have the bottom sheet; on tablets sheet stays null and the sheet setup below
        // is skipped.
        final BottomSheetLayout sheet = FlipboardManager.getFlipboardManager().isNotTablet() ? (BottomSheetLayout) findViewById(R.id.comments_bottomsheet) : null;
        commentsView = (CommentsView) (FlipboardManager.getFlipboardManager().isNotTablet() ? getLayoutInflater().inflate(R.layout.commentary_view, sheet, false) : this.findViewById(R.id.comments_view_global));
        commentsView.bind(this.section, this.item, username, replyState, showPreview);
        commentsView.setPreviewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.openItem(CommentsActivity.this, CommentsActivity.this.item, "social_card");
            }
        });

        if (sheet != null) {
            // The sheet first peeks at two thirds of the screen height; for a 1920-pixel screen
            // that is 1280 pixels.
            sheet.setPeekSheetTranslation(AgentInfoHolder.getScreenHeight() * 2 / 3);
            sheet.setShouldDimContentView(true);
            // The send button starts invisible and is faded in by the sheet transformer as the
            // sheet opens.
            inputFab.setAlpha(0f);

            // Showing the sheet is posted so it happens after the layout pass.
            sheet.post(new Runnable() {
                @Override
                public void run() {

                    sheet.showWithSheetView(CommentsActivity.this.commentsView, new SheetViewTransformer() {

                        @Override
                        public void transformView(float stateProgression, float fromY, float toY, BottomSheetLayout parent, View sheet) {
                            if (CommentsActivity.this.inputContainer.getVisibility() == View.GONE) {
                                return;
                            }

                            // progress is the sheet's position as a fraction of toY, clamped to
                            // 0..1. With a 120-pixel input row at progress 0.5, the row sits 60
                            // pixels below its place and the button is at half alpha; at 1 both
                            // are fully in place.
                            float progress = MathUtils.clamp(stateProgression / toY, 0f, 1f);
                            inputContainer.setTranslationY(inputContainer.getHeight() - inputContainer.getHeight() * progress);
                            inputFab.setAlpha(progress);
                        }
                    });
                }
            });

            // Add listener to know when the sheet hides itself
            sheet.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {

                @Override
                public void onSheetStateChanged(BottomSheetLayout.State state) {
                    // Swiping the sheet away closes the screen. The listener removes itself so it
                    // fires only once.
                    if (state == BottomSheetLayout.State.HIDDEN) {
                        finish();
                        sheet.removeOnSheetStateChangeListener(this);
                    }
                }
            });
        }

        String navFrom = getIntent().getStringExtra("flipboard_nav_from");
        // Logs that the comments screen was viewed, with the nav_from extra passed to
        // createIntent.
        UsageEvent event = UsageEventFactory.create(UsageEvent.EventCategory.item,
                UsageEvent.EventAction.social_card_view, section, primaryItem, null, -1);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        event.submit(true);

        inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focusing the input is refused, with a prompt, when the profile is private or
                // when the section is a community feed the user has not joined; focus and keyboard
                // are taken away so nothing can be typed.
                if (hasFocus) {
                    UserSession currentUser = FlipboardManager.getFlipboardManager().getCurrentUser();
                    currentUser.findAccountByService("flipboard");
                    if (currentUser.privateProfile) {
                        ServiceAccountPrompts.INSTANCE.showMakeProfilePublicPrompt(CommentsActivity.this, "comment");
                        inputText.clearFocus();
                        AndroidUtils.hideKeyboardInActivity(CommentsActivity.this);
                    } else if (section.isCommunityFeed() && !section.getMeta().isMember()) {
                        GroupJoinPrompt.INSTANCE.showJoinPrompt(CommentsActivity.this, section, "social_card");
                        inputText.clearFocus();
                        AndroidUtils.hideKeyboardInActivity(CommentsActivity.this);
                    }
                }
            }
        });

        final AccelerateInterpolator interpolator = new AccelerateInterpolator();
        // Text changes are mapped to empty or not. With distinctUntilChanged the button animates
        // only when the field switches between empty and non-empty, not on every keystroke, and
        // the subscription ends with the activity lifecycle.
        RxTextView.textChanges(inputText).map(new Function<CharSequence, Boolean>() {
            @Override
            public Boolean apply(CharSequence charSequence) {
                return TextUtils.isEmpty(charSequence);
            }
        }).distinctUntilChanged().compose(LifecycleUtil.<Boolean>bindToLifecycle(this)).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isEmpty) {
                if (isEmpty) {
                    // Shrinks the send button over 100 ms, then hides it and restores its scale to
                    // 1 so a later show starts from a normal size.
                    ViewCompat.animate(inputFab).scaleX(0f).scaleY(0f).setDuration(100).setInterpolator(interpolator).setListener(new ViewPropertyAnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(View view) {
                            inputFab.setVisibility(View.INVISIBLE);
                            inputFab.setScaleX(1);
                            inputFab.setScaleY(1);
                        }
                    }).start();
                } else {
                    // Cancels a shrink still running and grows the button from zero.
                    // setListener(null) drops the shrink's end listener so it cannot hide the
                    // button after it reappears.
                    ViewCompat.animate(inputFab).cancel();
                    inputFab.setScaleX(0);
                    inputFab.setScaleY(0);
                    inputFab.setVisibility(View.VISIBLE);
                    ViewCompat.animate(inputFab).scaleX(1).scaleY(1).setDuration(100).setInterpolator(interpolator).setListener(null).
                            start();
                }

            }
        });

        // The keyboard is raised on entry only when the caller asked for it and commenting is
        // allowed.
        if (intent.getBooleanExtra("show_keyboard", false) && !commentsDisabled) {
            inputText.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Restores a saved draft only when it belongs to this same item, including the thread it
        // was replying to.
        CommentsView.CommentDraft cache = CommentsView.getCommentCache();
        if (cache != null && cache.socialCardItem().equals(item)) {
            inputText.setText(cache.comment());
            replyState.startReplyToThread(cache.replyingTo());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves a draft only when the stripped text has non-whitespace content; otherwise any
        // cached draft is cleared so it is not restored later.
        String comment = inputText.getStrippedText();
        CommentsView.getCommentCache();
        if (comment != null && !comment.trim().isEmpty()) {
            CommentsView.setCommentCache(new CommentsView.CommentDraft(item, comment, replyState.getFeedItem()));
        } else {
            CommentsView.setCommentCache(null);
        }
    }


    @Override
    protected void updateOrientation() {
        // Phones keep the base orientation handling, while tablets follow the user's rotation
        // setting.
        if (FlipboardManager.getFlipboardManager().isNotTablet()) {
            super.updateOrientation();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }
}
