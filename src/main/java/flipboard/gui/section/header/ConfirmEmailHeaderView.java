/*
 * Header that asks the user to confirm their account email. After inflation it finds its children,
 * fills the input with the current flipboard account email, wires the button and logs a display
 * event. Pressing the button sends the trimmed input through confirmEmail. On success a dialog
 * offers to open a mail app; any failure shows an error dialog. The title and message are stacked
 * at the top, with the button at the bottom right and the input to its left. Dialogs and results
 * are only shown once setActivity has supplied an activity; before that they are dropped.
 */
package flipboard.gui.section.header;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.FLButton;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginLayout;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import io.reactivex.rxjava3.schedulers.Schedulers;
import scheduler.MainThreadScheduler;
import dialogs.AlertDialogFragment;
import dialog.DialogCallback;
import android.util.Patterns;
import rx.DisposableObserver;

public class ConfirmEmailHeaderView extends MarginLayout {
    FlipboardActivity activity;
    private FLButton confirmButton;
    private FLEditText emailInput;
    private FLTextView messageView;
    private FLTextView titleView;

    public ConfirmEmailHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Static, so it does not use any view instance: it sets the bypass preference flag and then
     * asks the manager to refresh the user.
     */
    public static void bypassConfirmEmailPrompt() {
        FlipboardManager.getFlipboardManager().getPreferences().edit().putBoolean("pref_key_bypass_confirm_email_prompt_delay", true).apply();
        FlipboardManager.getFlipboardManager().refreshUser();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.titleView = (FLTextView) findViewById(R.id.confirm_email_title);
        this.messageView = (FLTextView) findViewById(R.id.confirm_email_message);
        this.emailInput = (FLEditText) findViewById(R.id.confirm_email_user_email);
        this.confirmButton = (FLButton) findViewById(R.id.confirm_email_confirm_button);
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmEmailHeaderView.this.sendConfirmEmail();
            }
        });
        // Assumes the current user and its "flipboard" account are present, because the calls are
        // chained with no null checks.
        this.emailInput.setText(FlipboardManager.getFlipboardManager().getCurrentUser().getAccount("flipboard").getEmail());
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general);
        event.set("type", "confirm_email");
        event.submit();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The bottom line for the button row is the height minus the bottom padding. For example,
        // height 200 with top and bottom padding of 10 each gives 190.
        int height = bottom - top;
        int contentBottom = height - getPaddingBottom();
        int contentLeft = getPaddingLeft();
        int width = right - left;
        int contentRight = width - getPaddingRight();
        int contentTop = getPaddingTop();
        // layoutTop returns the space the title used, so the message is placed directly below it.
        int messageTop = contentTop + layoutTop(this.titleView, contentTop, contentLeft, contentRight, Gravity.CENTER);
        layoutTop(this.messageView, messageTop, contentLeft, contentRight, Gravity.CENTER);
        // The button sits flush against the right edge, and the input fills the space from the
        // left padding to the button's left side.
        int buttonLeft = contentRight - getWidthWithMargins(this.confirmButton);
        layoutBottom(this.confirmButton, contentBottom, buttonLeft, contentRight, Gravity.CENTER);
        layoutBottom(this.emailInput, contentBottom, contentLeft, buttonLeft, Gravity.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildWithMargins(this.titleView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(this.messageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(this.confirmButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // The input is measured with the button's width already used, so the two fit on one row.
        measureChildWithMargins(this.emailInput, widthMeasureSpec, getWidthWithMargins(this.confirmButton), heightMeasureSpec, 0);
        // Width is always the full spec size. Height is title plus message plus the taller of
        // input and button, then resolved against the height spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(Math.max(getHeightWithMargins(this.emailInput), getHeightWithMargins(this.confirmButton)) + getHeightWithMargins(this.titleView) + getHeightWithMargins(this.messageView), heightMeasureSpec));
    }

    public void setActivity(FlipboardActivity flipboardActivity) {
        this.activity = flipboardActivity;
    }

    public void sendConfirmEmail() {
        final String trim = this.emailInput.getText().toString().trim();
        // When the trimmed text is not an e-mail address, the invalid-email error is shown and no
        // request is sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(trim).matches()) {
            showError(getResources().getString(R.string.fl_account_reason_invalid_email));
            return;
        }
        // Results reach the anonymous observer below: onNext receives a result and onError a
        // failure. Both callbacks check activity, so a view with no activity shows nothing.
        FlipboardManager.getFlipboardManager().getAccountService().getClient().updateEmail(trim).subscribeOn(Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new DisposableObserver<FlapObjectResult<String>>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable th) {
                if (ConfirmEmailHeaderView.this.activity != null) {
                    ConfirmEmailHeaderView.this.showError(ConfirmEmailHeaderView.this.activity.getString(R.string.please_try_again_later));
                }
            }

            @Override
            public void onNext(FlapObjectResult<String> flapObjectResult) {
                if (ConfirmEmailHeaderView.this.activity != null) {
                    // A result with success set false is not an exception; its displaymessage is
                    // shown through showError further down.
                    if (flapObjectResult.success) {
                        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                        alertDialogFragment.setTitleRes(R.string.confirm_email_follow_up_prompt_alert_title);
                        // The trimmed address the user sent is formatted into the follow-up
                        // message.
                        alertDialogFragment.setMessage(String.format(ConfirmEmailHeaderView.this.getResources().getString(R.string.confirm_email_follow_up_prompt_alert_message), new Object[]{trim}));
                        alertDialogFragment.setNegativeButtonRes(R.string.not_now_button);
                        alertDialogFragment.setPositiveButtonRes(R.string.open_mail_button);
                        alertDialogFragment.setCallback(new DialogCallback() {
                            @Override
                            public void onNegativeButtonClicked(DialogFragment dialog) {
                                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                event.set("type", "confirm_email_prompt");
                                event.set("method", "not_now");
                                event.submit();
                            }

                            @Override
                            public void onPositiveButtonClicked(DialogFragment dialog) {
                                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                event.set("type", "confirm_email_prompt");
                                event.set("method", "open_mail");
                                event.submit();
                                // Builds a selector intent for an email app, and launches it only
                                // when both the context and the intent are non-null.
                                Intent makeMainSelectorActivity = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
                                if (ConfirmEmailHeaderView.this.getContext() != null && makeMainSelectorActivity != null) {
                                    makeMainSelectorActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ConfirmEmailHeaderView.this.getContext().startActivity(makeMainSelectorActivity);
                                }
                            }
                        });
                        alertDialogFragment.show(ConfirmEmailHeaderView.this.activity, "confirm_success_dialog");
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert);
                        event.set("type", "confirm_email_prompt");
                        event.submit();
                        String accountEmail = FlipboardManager.getFlipboardManager().getCurrentUser().getAccount("flipboard").getEmail();
                        // If the confirmed address differs from the stored account email, the
                        // account data is cleared; both branches then return.
                        if (!trim.equals(accountEmail)) {
                            FlipboardManager.getFlipboardManager().getCurrentUser().refreshUserInfo(null);
                            return;
                        }
                        return;
                    }
                    ConfirmEmailHeaderView.this.showError(flapObjectResult.displaymessage);
                }
            }
        });
    }

    /**
     * Does nothing when no activity has been set, so errors raised before setActivity are never
     * shown.
     */
    void showError(String message) {
        if (this.activity != null) {
            AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            alertDialogFragment.setTitleRes(R.string.compose_upload_failed_title);
            alertDialogFragment.setMessage(message);
            alertDialogFragment.setPositiveButtonRes(R.string.ok_button);
            alertDialogFragment.show(this.activity, "error_dialog");
        }
    }
}
