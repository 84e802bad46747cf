/*
 * Supplies one image brick page per configured section to a ViewPager, reusing brick views through
 * a pool keyed by the holder class. instantiateItem takes a pooled view or inflates and styles a
 * new one, binds the section's subhead, title, image, gradient and video icon, then adds it to the
 * container. destroyItem returns the view to the pool and removes it. A tap on the image launches
 * the section.
 */
package flipboard.gui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import app.util.AgentInfoHolder;
import app.util.ViewRecycler;

import flipboard.core.R;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.ConfigSection;
import flipboard.service.AppManager;
import flipboard.util.ImageLoader;

import java.util.List;

public class ConfigSectionPagerAdapter extends PagerAdapter {
    private List<ConfigSection> sections;
    Context context;
    private LayoutInflater inflater;
    /**
     * Pool of detached brick views, created with the section count read once at construction.
     */
    private ViewRecycler<Class> viewPool;

    public ConfigSectionPagerAdapter(Context context, List<ConfigSection> sections) {
        this.context = context;
        this.sections = sections;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewPool = new ViewRecycler<>(1, sections.size());
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is the view itself, as isViewFromObject expects, so it can be pooled and
        // removed directly.
        viewPool.recycle(BrickViewHolder.class, object);
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Null when the pool has nothing to reuse, which leads to inflation below.
        View view = viewPool.obtain(BrickViewHolder.class, View.class);
        final BrickViewHolder holder;
        // One-time styling runs only for freshly inflated views; reused views keep it and recover
        // their holder from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.content_drawer_brick_item, container, false);
            holder = new BrickViewHolder(view);

            holder.authorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

            int titleMargin = context.getResources().getDimensionPixelSize(R.dimen.content_drawer_brick_padding_top);
            int titlePadding = AgentInfoHolder.dipToPixels(context, 8.0F);
            RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
            // Side margins come from the brick padding dimension and the top margin is 8 dp.
            titleLayoutParams.setMargins(titleMargin, titlePadding, titleMargin, 0);
            holder.titleView.setLayoutParams(titleLayoutParams);

            holder.titleView.setTypeface(AppManager.getInstance().getBoldSerifTypeface());

            holder.imageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.imageView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            // Keeping the holder on the view lets a recycled view skip the findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (BrickViewHolder) view.getTag();
        }

        final ConfigSection section = this.sections.get(position);
        holder.authorView.setText(section.subhead);
        holder.titleView.setText(section.getTitle());

        // The gradient shows when either the author or the title is set to display.
        boolean showGradient = section.brick.showAuthor || section.brick.showTitle;
        holder.gradientView.setVisibility(showGradient ? View.VISIBLE : View.GONE);

        ImageLoader.with(context).load(section.brick.getImageURL()).fit().placeholder(R.drawable.light_gray_box).into(holder.imageView);

        // A new listener is set on every bind so a reused view launches the section it now shows,
        // not an earlier one.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SectionLauncher.fromContentDrawerItem(section).startWithTitle(context, "spotlight", null, null);
            }
        });
        holder.imageView.setTag(section);

        holder.videoIconView.setVisibility(section.videoIcon ? View.VISIBLE : View.GONE);

        // PagerAdapter expects instantiateItem to attach the page to the container itself.
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, matching what instantiateItem returns.
        return view == object;
    }

    static class BrickViewHolder {
        FLMediaView imageView;
        FLStaticTextView titleView;
        FLStaticTextView authorView;
        View gradientView;
        View videoIconView;

        public BrickViewHolder(View itemView) {
            imageView = itemView.findViewById(R.id.brickImage);
            titleView = itemView.findViewById(R.id.brickTitle);
            authorView = itemView.findViewById(R.id.brickAuthor);
            videoIconView = itemView.findViewById(R.id.brickVideoIcon);
            gradientView = itemView.findViewById(R.id.brick_gradient);
        }
    }
}
