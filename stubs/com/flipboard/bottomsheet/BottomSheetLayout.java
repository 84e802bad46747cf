/*
 * A stand-in for the bottom-sheet library's layout (the library can't be had here). It holds the
 * screen's content and, on demand, one sheet view that slides up from the bottom over it: first to
 * its peek height (setPeekSheetTranslation, half the layout by default), then fully (expandSheet).
 * While a sheet shows, the content may be dimmed, and a tap on the content dismisses the sheet.
 * A view transformer (the sheet's own or the layout's default) is told every step of the slide.
 * State and dismiss listeners hear about the sheet's life.
 */
package com.flipboard.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Unlike the bottom-sheet library's layout, which also lets the user drag the sheet up and down by
 * touch, this stub handles no touch on the sheet: the sheet moves only through peekSheet,
 * expandSheet and dismissSheet, or through a tap on the dim view while touch interception is on.
 */
public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN,
        PREPARING,
        PEEKED,
        EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private static final long ANIMATION_DURATION = 250L;

    private View contentView;
    private View sheetView;
    private final View dimView;
    private State state = State.HIDDEN;
    private float peekSheetTranslation = -1f;
    private float sheetTranslation;
    private boolean shouldDimContentView = true;
    private boolean interceptContentTouch = true;
    private ViewTransformer defaultViewTransformer;
    private ViewTransformer sheetViewTransformer;
    private OnSheetDismissedListener sheetDismissedListener;
    private ValueAnimator animator;
    private final CopyOnWriteArraySet<OnSheetStateChangeListener> stateChangeListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<OnSheetDismissedListener> dismissedListeners = new CopyOnWriteArraySet<>();

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dimView = new View(context);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0f);
        dimView.setVisibility(INVISIBLE);
        dimView.setOnClickListener(v -> {
            if (interceptContentTouch && isSheetShowing()) {
                dismissSheet();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (contentView == null && getChildCount() > 0) {
            contentView = getChildAt(0);
        }
        if (dimView.getParent() == null) {
            addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /** Puts [view] in as the content the sheets show over. */
    public void setContentView(View view) {
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (dimView.getParent() == null) {
            addView(dimView, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public View getContentView() {
        return contentView;
    }

    public View getSheetView() {
        return sheetView;
    }

    public State getState() {
        return state;
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    public void setPeekSheetTranslation(float translation) {
        this.peekSheetTranslation = translation;
    }

    public float getPeekSheetTranslation() {
        if (peekSheetTranslation >= 0) {
            return peekSheetTranslation;
        }
        return getHeight() / 2f;
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
    }

    public void setInterceptContentTouch(boolean interceptContentTouch) {
        this.interceptContentTouch = interceptContentTouch;
    }

    public void setDefaultViewTransformer(ViewTransformer transformer) {
        this.defaultViewTransformer = transformer;
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateChangeListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateChangeListeners.remove(listener);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    public void showWithSheetView(View sheet) {
        showWithSheetView(sheet, null, null);
    }

    public void showWithSheetView(View sheet, ViewTransformer transformer) {
        showWithSheetView(sheet, transformer, null);
    }

    /** Shows [sheet] (replacing a sheet already shown) and lets it peek once it is laid out. */
    public void showWithSheetView(View sheet, ViewTransformer transformer, OnSheetDismissedListener onDismissed) {
        if (sheetView != null) {
            removeSheet();
        }
        sheetView = sheet;
        sheetViewTransformer = transformer;
        sheetDismissedListener = onDismissed;
        ViewGroup.LayoutParams given = sheet.getLayoutParams();
        LayoutParams params = new LayoutParams(
                given != null ? given.width : LayoutParams.MATCH_PARENT,
                given != null ? given.height : LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        if (sheet.getParent() instanceof ViewGroup) {
            ((ViewGroup) sheet.getParent()).removeView(sheet);
        }
        addView(sheet, params);
        dimView.setVisibility(VISIBLE);
        setSheetTranslation(0f);
        setState(State.PREPARING);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (state == State.PREPARING && sheetView != null) {
            setSheetTranslation(sheetTranslation);
            post(this::peekSheet);
        }
    }

    private float maxSheetTranslation() {
        return sheetView == null ? 0f : sheetView.getHeight();
    }

    /** Slides the sheet to its peek height (all of it when it is shorter). */
    public void peekSheet() {
        if (sheetView == null) {
            return;
        }
        animateTo(Math.min(getPeekSheetTranslation(), maxSheetTranslation()), State.PEEKED, null);
    }

    /** Slides the whole sheet into view. */
    public void expandSheet() {
        if (sheetView == null) {
            return;
        }
        animateTo(maxSheetTranslation(), State.EXPANDED, null);
    }

    /** Slides the sheet away, then removes it and tells the dismiss listeners. */
    public void dismissSheet() {
        if (sheetView == null || state == State.HIDDEN) {
            return;
        }
        animateTo(0f, State.HIDDEN, this::removeSheet);
    }

    private void animateTo(float target, State endState, Runnable onEnd) {
        if (animator != null) {
            animator.cancel();
        }
        ValueAnimator next = ValueAnimator.ofFloat(sheetTranslation, target);
        next.setDuration(ANIMATION_DURATION);
        next.addUpdateListener(a -> setSheetTranslation((Float) a.getAnimatedValue()));
        next.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == animation) {
                    animator = null;
                }
                if (cancelled) {
                    return;
                }
                setSheetTranslation(target);
                if (endState != State.HIDDEN) {
                    setState(endState);
                }
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator = next;
        next.start();
    }

    private void setSheetTranslation(float translation) {
        sheetTranslation = translation;
        if (sheetView == null) {
            return;
        }
        float max = maxSheetTranslation();
        sheetView.setTranslationY(max - translation);
        ViewTransformer transformer = sheetViewTransformer != null ? sheetViewTransformer : defaultViewTransformer;
        if (transformer != null && contentView != null) {
            transformer.transformView(translation, max, getPeekSheetTranslation(), this, contentView);
        }
        if (shouldDimContentView) {
            float alpha = transformer != null && contentView != null
                    ? transformer.getDimAlpha(translation, max, getPeekSheetTranslation(), this, contentView)
                    : (max > 0 ? 0.7f * Math.min(translation / Math.max(getPeekSheetTranslation(), 1f), 1f) : 0f);
            dimView.setAlpha(alpha);
        }
    }

    private void removeSheet() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        View sheet = sheetView;
        OnSheetDismissedListener onDismissed = sheetDismissedListener;
        sheetView = null;
        sheetViewTransformer = null;
        sheetDismissedListener = null;
        sheetTranslation = 0f;
        if (sheet != null) {
            removeView(sheet);
        }
        dimView.setAlpha(0f);
        dimView.setVisibility(INVISIBLE);
        setState(State.HIDDEN);
        if (onDismissed != null) {
            onDismissed.onDismissed(this);
        }
        for (OnSheetDismissedListener listener : dismissedListeners) {
            listener.onDismissed(this);
        }
    }

    private void setState(State newState) {
        if (state != newState) {
            state = newState;
            for (OnSheetStateChangeListener listener : stateChangeListeners) {
                listener.onSheetStateChanged(newState);
            }
        }
    }
}
