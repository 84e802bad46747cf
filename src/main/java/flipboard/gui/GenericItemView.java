/*
 * Base view for education cards. Every constructor inflates one shared layout and caches its
 * title, body, background, button and header icon children. Clicks on the background and the
 * button are routed to this view, and both onClick and data binding are left to subclasses.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.core.R;

/**
 * A generic GenericItemView for education modules.
 */
public abstract class GenericItemView<E> extends FrameLayout implements
        View.OnClickListener {

    protected FLTextView titleView;
    protected FLTextView bodyView;
    protected FLMediaView backgroundView;
    protected FLButton buttonView;
    protected ImageView headerIconView;

    protected E item;

    public GenericItemView(Context context) {
        this(context, null);
    }

    public GenericItemView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public GenericItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.generic_education_view, this);
        titleView = (FLTextView) findViewById(R.id.edu_module_title);
        bodyView = (FLTextView) findViewById(R.id.edu_module_body);
        backgroundView = (FLMediaView) findViewById(R.id.edu_module_background);
        buttonView = (FLButton) findViewById(R.id.edu_module_button);
        headerIconView = (ImageView) findViewById(R.id.edu_module_header_icon);
        // Both clickable areas share one listener, so onClick must tell them apart by the view it
        // receives.
        backgroundView.setOnClickListener(this);
        buttonView.setOnClickListener(this);
    }

    /**
     * The item is stored before bindItem runs, so subclasses read the item field from inside
     * bindItem. Each call rebinds the same cached views.
     */
    public void setItem(E item) {
        this.item = item;
        bindItem();
    }

    protected abstract void bindItem();
}
