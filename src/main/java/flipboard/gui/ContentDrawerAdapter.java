/*
 * Feeds a list view with rows built from a list of drawer items, picking a row layout from each
 * item's type code and binding it through small holder objects kept in each row's tag.
 * getItemViewType and getViewTypeCount tell the list which rows it may recycle for which position,
 * and getView must follow the same type split so a recycled row always carries the holder class
 * its branch expects. The item list is shared state that addItem, showLoadingItem,
 * removeLoadingItem and setItems change, each only on the main thread and each followed by
 * notifyDataSetChanged. Taps on sections and bricks go through startSection, which builds a launch
 * source label from guideName, while taps on type 10 and type 13 rows open the regional editions
 * preference screen.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.util.AgentInfoHolder;
import app.util.StringFormatter;
import app.util2.AndroidUtils;
import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.section.item.AutoScrollViewPager;
import flipboard.gui.section.item.CarouselContainer;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigBrick;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.DualBrick;
import flipboard.model.SearchResultHeader;
import flipboard.model.SectionListItem;
import flipboard.model.TripleBrick;
import flipboard.preference.FLPreferenceActivity;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSession;
import flipboard.util.FlipLog;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * As a BaseAdapter it is asked by the list for getCount, getItemViewType and getView for each
 * visible position, and getView receives back rows the list recycled from the same view type.
 */
public class ContentDrawerAdapter extends BaseAdapter {
    /**
     * Logger tagged for this drawer; the debug lines in getView go through it.
     */
    private static FlipLog log = FlipLog.getLog("contentdrawer");

    /**
     * Supplies resources, strings and themes, the context for image loading, and the context used
     * to launch sections on taps.
     */
    protected FlipboardActivity activity;
    /**
     * The list handed to the constructor, kept by reference, so addItem, showLoadingItem and
     * setItems also change the caller's list; a null argument is replaced by a new empty list so
     * the list methods never meet null.
     */
    private List<ContentDrawerListItem> items;

    /**
     * Rows are inflated with the list as parent but not attached, so the list view decides where
     * they go.
     */
    private LayoutInflater inflater;

    /**
     * Used with getIdentifier to look up an item's icon string as the name of a drawable in this
     * app.
     */
    private final String packageName;

    /**
     * Holds the carousel bound most recently in getView; each carousel bind overwrites it and
     * setItems clears it to null when the data is replaced.
     */
    public AutoScrollViewPager carouselView;

    /**
     * Non-null if some of the items on this list is in "loading" state.
     */
    private ContentDrawerListItem loadingItem;

    /**
     * Suffix appended to "simple_content_guide" when a section is launched from this adapter.
     */
    public String guideName;
    /**
     * When true, setItems passes the new list through filterFolders first, so only folders that
     * have a remote id are shown.
     */
    private boolean filterRemoteFolders;
    /**
     * Set once in the constructor; when true each carousel row is a container with the carousel as
     * its first child, and recycling in getView depends on that same shape.
     */
    private final boolean wrapCarousels;

    /**
     * One shared listener for the type 13 header's text and arrow and for the type 10 row's
     * container, so each of those taps opens the regional editions screen of the preferences.
     */
    private View.OnClickListener regionalEditionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FLPreferenceActivity.launch(activity, FLPreferenceActivity.TargetScreen.RegionalEditions);
        }
    };

    /**
     * guideName may be null, in which case launches use the bare source label; items may be null
     * as well.
     */
    public ContentDrawerAdapter(FlipboardActivity activity, List<ContentDrawerListItem> items, String guideName, boolean wrapCarousels) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        if (items == null) {
            this.items = new ArrayList<>();
        }

        // Read once from the manager's application context, for drawable lookups in getView.
        this.packageName = FlipboardManager.getFlipboardManager().getContext().getPackageName();
        this.guideName = guideName;
        this.wrapCarousels = wrapCarousels;
    }

    /**
     * Throws unless called on the main looper's thread; list changes and notifyDataSetChanged must
     * happen on the thread the list view reads the adapter from.
     */
    private static void checkUiThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("Only the UI thread is allowed to do this");
        }
    }

    /**
     * Returns a new list with only the ConfigFolder entries whose remoteid is not null, in their
     * original order, leaving the input untouched; for example folder with id, section, folder
     * with null id yields just the first folder.
     */
    private static List<ContentDrawerListItem> filterFolders(List<ContentDrawerListItem> check) {
        List<ContentDrawerListItem> contentDrawerFolders;
        // The loop walks this copy rather than the caller's list.
        contentDrawerFolders = new ArrayList<>(check);

        List<ContentDrawerListItem> contentDrawerFiltered = new ArrayList<>();
        for (ContentDrawerListItem contentDrawerListItem : contentDrawerFolders) {
            if (contentDrawerListItem instanceof ConfigFolder && ((ConfigFolder) contentDrawerListItem).remoteid != null) {
                contentDrawerFiltered.add(contentDrawerListItem);
            }
        }
        return contentDrawerFiltered;
    }

    /**
     * Byline for a child brick: the formatted author line only when the brick asks for the author
     * and its section and author name are all present, else an empty string so a recycled text
     * view is cleared.
     */
    private String getBrickByline(ConfigBrick brick) {
        if (brick.showAuthor && brick.section != null && brick.section.author != null && brick.section.author.authorDisplayName != null) {
            return StringFormatter.format(activity.getResources().getString(R.string.toc_magazine_byline), brick.section.author.authorDisplayName);
        }
        return "";
    }

    /**
     * Same byline rule for a section, except that a section with no brick counts as showing its
     * author.
     */
    private String getSectionByline(ConfigSection section) {
        if ((section.brick == null || section.brick.showAuthor) && section.author != null && section.author.authorDisplayName != null) {
            return StringFormatter.format(activity.getResources().getString(R.string.toc_magazine_byline), section.author.authorDisplayName);
        }
        return "";
    }

    /**
     * A section with no brick always shows its title; a brick can hide it by leaving showTitle
     * false, which yields an empty string.
     */
    private static String getSectionTitle(ConfigSection section) {
        if (section.brick == null || section.brick.showTitle) {
            return section.title;
        }
        return "";
    }

    /**
     * A child brick shows its section's title only if showTitle is set and the section exists;
     * otherwise an empty string clears the view.
     */
    private static String getBrickTitle(ConfigBrick brick) {
        if (brick.showTitle && brick.section != null) {
            return brick.section.title;
        }
        return "";
    }

    /**
     * Appends at the end, so an item added while the loading row is showing lands after it.
     */
    public void addItem(ContentDrawerListItem item) {
        checkUiThread();
        items.add(item);
        this.notifyDataSetChanged();
    }

    /**
     * Adds one placeholder row titled with the loading string; repeated calls add nothing while it
     * is present, since loadingItem stays set until removeLoadingItem.
     */
    public void showLoadingItem() {
        checkUiThread();
        if (loadingItem == null) {
            SectionListItem si = new SectionListItem();
            loadingItem = si;
            si.setTitle(activity.getString(R.string.loading));
            items.add(loadingItem);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ContentDrawerListItem getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException, as List.get does.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; with hasStableIds false the list does not rely on ids
        // surviving changes.
        return position;
    }

    /**
     * Maps item type codes to the ten view types: 2 to 1, 13 to 8, 1 to 2, 4 with a brick to 3, 10
     * to 4, 11 to 5, 12 to 6 for a Top header or 7 otherwise, 14 to 9, and every other case, type
     * 4 without a brick included, to 0, which getView draws as the default row.
     */
    @Override
    public int getItemViewType(int position) {
        int result = 0;
        // Out-of-range positions fall through to view type 0 instead of throwing.
        if (position < items.size() && !items.isEmpty()) {
            ContentDrawerListItem item = items.get(position);
            if (item.getItemType() == 2) {
                result = 1;
            } else if (item.getItemType() == 13) {
                result = 8;
            } else if (item.getItemType() == 1) {
                result = 2;
            } else if (item.getItemType() == 4) {
                // Type 4 items are cast to ConfigSection, and only those with a brick get the
                // brick view type, matching the split in getView.
                ConfigSection configSection = (ConfigSection) item;
                if (configSection.brick != null) {
                    result = 3;
                }
            } else if (item.getItemType() == 10) {
                result = 4;
            } else if (item.getItemType() == 11) {
                result = 5;
            } else if (item.getItemType() == 12) {
                // Search headers need two view types because the two header kinds inflate
                // different layouts with different holder classes.
                SearchResultHeader h = (SearchResultHeader) item;
                if (h.type == SearchResultHeader.HeaderType.Top) {
                    result = 6;
                } else {
                    result = 7;
                }
            } else if (item.getItemType() == 14) {
                result = 9;
            }
        }
        return result;
    }

    @Override
    public int getViewTypeCount() {
        // Must be one more than the highest value getItemViewType returns, which is 9; a new view
        // type means raising this count.
        return 10;
    }

    /**
     * Builds the launch source label and starts the section through SectionLauncher; guideName
     * "news" for example gives "simple_content_guide_news", and a null guideName leaves
     * "simple_content_guide".
     */
    private void showSimpleContentGuide(Context context, ConfigSection section) {
        String prefix = "simple_content_guide";
        if (guideName != null) {
            prefix += "_" + guideName;
        }
        SectionLauncher.fromContentDrawerItem(section).start(context, prefix);
    }

    /**
     * Static entry used by the click listeners in getView; it only forwards to the given adapter's
     * instance method.
     */
    static void startSection(ContentDrawerAdapter adapter, Context context, ConfigSection section) {
        adapter.showSimpleContentGuide(context, section);
    }

    /**
     * Builds or rebinds the row for one position; each branch may cast convertView's tag only
     * because the list hands back a row of the same view type. Every branch must set every field
     * it shows, since a recycled row still carries the previous item's text, images and
     * visibility.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // For an out-of-range position the recycled row is returned unchanged, which may be null.
        if (position < items.size() && !items.isEmpty()) {
            final ContentDrawerListItem listItem = items.get(position);
            // Type 14 items are carousel cards.
            if (listItem.getItemType() == 14) {
                AutoScrollViewPager carousel;
                if (rowView != null) {
                    // With wrapCarousels the recycled row is the container and the carousel is its
                    // first child; without it the row is the carousel itself.
                    carousel = (AutoScrollViewPager) (wrapCarousels ? ((ViewGroup) rowView).getChildAt(0) : rowView);
                } else {
                    carousel = new AutoScrollViewPager(activity);
                    rowView = carousel;
                    if (wrapCarousels) {
                        CarouselContainer container = new CarouselContainer(activity);
                        container.addView(carousel);
                        rowView = container;
                    }
                    // New carousel rows take the full width and a fixed height of 200 dp converted
                    // to pixels.
                    rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            AgentInfoHolder.dpToPx(200.0F, activity)));
                    // Phones add top padding to the carousel; tablets keep none.
                    if (FlipboardManager.getFlipboardManager().isNotTablet()) {
                        carousel.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.item_space_mini), 0, 0);
                    }
                }

                CarouselCard c = (CarouselCard) listItem;
                // Cards are rebound on every call, whether the row is recycled or new.
                carousel.setCardSections(c.sections);

                // With more than one carousel row, only the one bound last is kept here.
                carouselView = carousel;
            } else if (listItem.getItemType() == 11) {
                // Loading row: its layout is static, so a recycled row needs no binding.
                if (rowView != null) {
                    // nothing to do to recycle
                } else {
                    rowView = inflater.inflate(R.layout.content_drawer_row_loading, parent, false);
                }
            } else if (listItem.getItemType() == 13) {
                GuideSwitcherHolder holder;
                if (rowView != null) {
                    holder = (GuideSwitcherHolder) rowView.getTag();
                } else {
                    rowView = inflater.inflate(R.layout.content_drawer_row_header_with_guide_switcher,
                            parent, false);
                    holder = new GuideSwitcherHolder();
                    holder.topText = (FLTextView) rowView.findViewById(R.id.toptext);
                    holder.arrowView = rowView.findViewById(R.id.arrowDown);

                    // Listeners are set once at inflation and stay with the row when it is
                    // recycled.
                    holder.topText.setOnClickListener(regionalEditionsClickListener);
                    holder.arrowView.setOnClickListener(regionalEditionsClickListener);
                    rowView.setTag(holder);
                }
                ContentDrawerListItemHeaderWithGuideSwitcher item = (ContentDrawerListItemHeaderWithGuideSwitcher) listItem;
                // Shows the title of the header's guide switcher item.
                holder.topText.setText(item.guideSwitcherItem.getTitle());
            } else if (listItem.getItemType() == 1) {
                HeaderHolder holder;
                if (rowView != null) {
                    holder = (HeaderHolder) rowView.getTag();
                } else {
                    rowView = inflater.inflate(R.layout.content_drawer_row_header, parent, false);
                    holder = new HeaderHolder();
                    holder.title = (TextDisplay) rowView.findViewById(R.id.title);
                    rowView.setTag(holder);
                }

                ContentDrawerListItemHeader item = (ContentDrawerListItemHeader) listItem;
                // Reset to visible first because a recycled header may have been hidden by the
                // account case below.
                holder.title.setVisibility(View.VISIBLE);
                // When the category matches the localized add-more-favorites title, ignoring case,
                // the header shows the user's account name for the service id checked here instead
                // of the item's title.
                if (item.category != null
                        && item.category.equalsIgnoreCase(activity.getResources().getString(
                        R.string.add_more_favorites_title))) {
                    UserSession session = FlipboardManager.getFlipboardManager().getCurrentUser();
                    if (session.hasAccountForService("flipboard")) {
                        Account flipboardAccount = session.findAccountByService("flipboard");
                        String name = flipboardAccount.getName();
                        // Falls back to the screen name when the display name is null or empty.
                        if (TextUtils.isEmpty(name)) {
                            name = flipboardAccount.getScreenname();
                        }
                        holder.title.setText(name);
                    } else {
                        // Without such an account the header title is hidden entirely.
                        holder.title.setVisibility(View.GONE);
                    }
                } else {
                    holder.title.setText(item.title);
                }
            } else if (listItem.getItemType() == 2) {
                RowHolder holder;
                if (rowView != null) {
                    holder = (RowHolder) rowView.getTag();
                    // Clears the old image before loading a new one, so a recycled row does not
                    // briefly show the previous item's icon.
                    holder.icon.reset();
                } else {
                    rowView = inflater.inflate(R.layout.content_drawer_row_account, parent, false);
                    holder = new RowHolder();
                    rowView.setTag(holder);
                    holder.icon = (FLMediaView) rowView.findViewById(R.id.listview_icon);
                    holder.topText = (TextDisplay) rowView.findViewById(R.id.toptext);
                    holder.bottomText = (TextDisplay) rowView.findViewById(R.id.bottomtext);
                }

                FLMediaView av = holder.icon;
                av.setVisibility(View.VISIBLE);
                log.d("o.getIcon %s", listItem.getIcon());
                ImageLoader.with(inflater.getContext()).load(listItem.getIcon()).into(av);
                // Sizes the icon through its existing layout params to the account icon dimension,
                // on both new and recycled rows.
                ViewGroup.LayoutParams params = av.getLayoutParams();
                params.width = activity.getResources().getDimensionPixelSize(R.dimen.content_drawer_flaccount_icon_size);
                params.height = activity.getResources().getDimensionPixelSize(R.dimen.content_drawer_flaccount_icon_size);

                holder.topText.setText(listItem.getName());
                holder.bottomText.setText(listItem.getDescription());
            } else if (listItem.getItemType() == 4 && ((ConfigSection) listItem).brick != null) {
                final ConfigSection configSection = (ConfigSection) listItem;
                BrickHolder holder;
                if (rowView != null) {
                    holder = (BrickHolder) rowView.getTag();
                } else {
                    rowView = inflater.inflate(R.layout.content_drawer_row_bricks, parent, false);
                    holder = new BrickHolder();
                    rowView.setTag(holder);
                    View firstSectionTile, secondSectionTile, thirdSectionTile;
                    firstSectionTile = rowView.findViewById(R.id.firstSectionTile);
                    secondSectionTile = rowView.findViewById(R.id.secondSectionTile);
                    thirdSectionTile = rowView.findViewById(R.id.thirdSectionTile);
                    Context context = inflater.getContext();
                    holder.firstImage = (FLMediaView) firstSectionTile.findViewById(R.id.brickImage);
                    holder.firstImage.setForeground(AndroidUtils.getDrawableById(context, R.drawable.rich_item_white_selector));
                    holder.secondImage = (FLMediaView) secondSectionTile.findViewById(R.id.brickImage);
                    holder.secondImage.setForeground(AndroidUtils.getDrawableById(context, R.drawable.rich_item_white_selector));
                    holder.thirdImage = (FLMediaView) thirdSectionTile.findViewById(R.id.brickImage);
                    holder.thirdImage.setForeground(AndroidUtils.getDrawableById(context, R.drawable.rich_item_white_selector));
                    holder.firstTitle = (FLStaticTextView) firstSectionTile.findViewById(R.id.brickTitle);
                    holder.secondTitle = (FLStaticTextView) secondSectionTile.findViewById(R.id.brickTitle);
                    holder.thirdTitle = (FLStaticTextView) thirdSectionTile.findViewById(R.id.brickTitle);
                    holder.firstAuthor = (FLStaticTextView) firstSectionTile.findViewById(R.id.brickAuthor);
                    holder.secondAuthor = (FLStaticTextView) secondSectionTile.findViewById(R.id.brickAuthor);
                    holder.thirdAuthor = (FLStaticTextView) thirdSectionTile.findViewById(R.id.brickAuthor);
                    holder.firstVideoIcon = firstSectionTile.findViewById(R.id.brickVideoIcon);
                    holder.secondVideoIcon = secondSectionTile.findViewById(R.id.brickVideoIcon);
                    holder.thirdVideoIcon = thirdSectionTile.findViewById(R.id.brickVideoIcon);
                    holder.imageContainer = (LinearLayout) rowView.findViewById(R.id.brickImageContainer);
                    holder.secondTile = secondSectionTile;
                    holder.thirdTile = thirdSectionTile;
                    holder.subheadDivider = rowView.findViewById(R.id.subhead_divider);
                    holder.subhead = (FLStaticTextView) rowView.findViewById(R.id.subhead);
                    holder.firstGradient = firstSectionTile.findViewById(R.id.brick_gradient);
                    holder.secondGradient = secondSectionTile.findViewById(R.id.brick_gradient);
                    holder.thirdGradient = thirdSectionTile.findViewById(R.id.brick_gradient);
                }
                // Subhead and divider are shown or hidden together; a null or empty subhead hides
                // both.
                if (!TextUtils.isEmpty(configSection.subhead)) {
                    holder.subhead.setText(configSection.subhead);
                    holder.subhead.setVisibility(View.VISIBLE);
                    holder.subheadDivider.setVisibility(View.VISIBLE);
                } else {
                    holder.subheadDivider.setVisibility(View.GONE);
                    holder.subhead.setVisibility(View.GONE);
                }

                holder.firstImage.reset();
                // Loads the brick image center-cropped, with a gray placeholder until it arrives.
                ImageLoader.with(activity).load(configSection.brick.getImageURL()).centerCrop().placeholder(R.drawable.light_gray_box).into(holder.firstImage);

                holder.firstAuthor.setText(getSectionByline(configSection));
                holder.firstTitle.setText(getSectionTitle(configSection));
                holder.firstVideoIcon.setVisibility(configSection.videoIcon ? View.VISIBLE : View.GONE);
                // The gradient behind the text only shows when a title or byline is drawn over the
                // image.
                boolean shouldShowGradient = configSection.brick.showAuthor || configSection.brick.showTitle;
                holder.firstGradient.setVisibility(shouldShowGradient ? View.VISIBLE : View.GONE);

                // Make sure the brick images always fill the width evenly
                if (parent.getWidth() > 0 && configSection.brick.width > 0) {
                    RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) holder.firstImage.getLayoutParams();

                    // Available width is the list width minus the container's horizontal padding,
                    // and both sides scale by the same factor so the brick keeps its aspect ratio;
                    // a 1080 px list with 20 px padding on each side gives 1040, and a 520 by 260
                    // brick scales by 2 to 1040 by 520.
                    float maxWidth = parent.getWidth() - (holder.imageContainer.getPaddingLeft() + holder.imageContainer.getPaddingRight());
                    float imageWidth = configSection.brick.width;
                    float imageHeight = configSection.brick.height;

                    float scale = maxWidth / imageWidth;

                    // Creates params only when the view has none yet; otherwise the existing
                    // params are edited in place.
                    if (imageLayoutParams == null) {
                        imageLayoutParams = new RelativeLayout.LayoutParams(Math.round(imageWidth * scale), Math.round(imageHeight * scale));
                    } else {
                        imageLayoutParams.width = Math.round(imageWidth * scale);
                        imageLayoutParams.height = Math.round(imageHeight * scale);
                    }

                    holder.firstImage.setLayoutParams(imageLayoutParams);

                    // The first image's tap handler is attached inside this block, so only when
                    // both the list width and the brick width are positive.
                    holder.firstImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startSection(ContentDrawerAdapter.this, activity, configSection);
                        }
                    });
                }

                // Dual brick: the first image's size is halved so two images sit side by side;
                // continuing the example, 1040 by 520 becomes 520 by 260 for each image.
                if (configSection.brick.isDualBrick()) {
                    final DualBrick dualBrick = (DualBrick) configSection.brick;
                    if (dualBrick.childBrick != null) {
                        // Reads the size just given to the first image; zero or negative values,
                        // such as the match and wrap constants, skip the halving.
                        int width = holder.firstImage.getLayoutParams().width;
                        int height = holder.firstImage.getLayoutParams().height;
                        //make dual widths half the full frame width
                        if (width > 0 && height > 0) {
                            holder.firstImage.getLayoutParams().width = width / 2;
                            holder.firstImage.getLayoutParams().height = height / 2;
                            log.d("dual brick padding %s", holder.secondImage.getPaddingLeft());
                            holder.secondImage.getLayoutParams().width = width / 2;
                            holder.secondImage.getLayoutParams().height = height / 2;
                        }
                        holder.secondImage.reset();
                        ImageLoader.with(activity).load(dualBrick.childBrick.getImageURL()).centerCrop().placeholder(R.drawable.light_gray_box).into(holder.secondImage);
                        // The third tile is hidden with GONE so it takes no space next to the two
                        // images.
                        holder.secondTile.setVisibility(View.VISIBLE);
                        holder.thirdTile.setVisibility(View.GONE);
                        holder.secondAuthor.setText(getBrickByline(dualBrick.childBrick));
                        holder.secondTitle.setText(getBrickTitle(dualBrick.childBrick));
                        holder.secondVideoIcon.setVisibility(dualBrick.childBrick.section.videoIcon ? View.VISIBLE : View.GONE);
                        boolean hasGradient = dualBrick.childBrick.showAuthor || dualBrick.childBrick.showTitle;
                        holder.secondGradient.setVisibility(hasGradient ? View.VISIBLE : View.GONE);
                        holder.secondImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startSection(ContentDrawerAdapter.this, activity, dualBrick.childBrick.section);
                            }
                        });
                    } else {
                        // A dual brick with no child shows only the first tile.
                        holder.secondTile.setVisibility(View.GONE);
                        holder.thirdTile.setVisibility(View.GONE);
                    }
                } else if (configSection.brick instanceof TripleBrick) {
                    // Clears any row tap handler, so taps in a triple row act only through the
                    // image handlers set below.
                    rowView.setOnClickListener(null);
                    final TripleBrick tripleBrick = (TripleBrick) configSection.brick;

                    // Each image gets a third of the first image's width, and a third of its
                    // height minus the header_title_minimum dimension; 1040 by 520 with a 40 px
                    // dimension becomes 346 by 133 after integer division.
                    int width = holder.firstImage.getLayoutParams().width;
                    int height = holder.firstImage.getLayoutParams().height;
                    //make triple widths one third the full frame width minus title 
                    if (width > 0 && height > 0) {
                        holder.firstImage.getLayoutParams().width = width / 3;
                        holder.firstImage.getLayoutParams().height = height / 3 - activity.getResources().getDimensionPixelSize(R.dimen.header_title_minimum);
                        // The second and third images copy the first one's adjusted size so all
                        // three columns match.
                        holder.secondImage.getLayoutParams().width = holder.firstImage.getLayoutParams().width;
                        holder.thirdImage.getLayoutParams().width = holder.firstImage.getLayoutParams().width;
                        holder.secondImage.getLayoutParams().height = holder.firstImage.getLayoutParams().height;
                        holder.thirdImage.getLayoutParams().height = holder.firstImage.getLayoutParams().height;
                    }

                    // Partial triple: only a present second column is shown; when the second
                    // column is missing, both extra columns are blanked even if the third exists.
                    if (tripleBrick.secondColumn == null || tripleBrick.thirdColumn == null) {
                        if (tripleBrick.secondColumn != null) {
                            holder.secondImage.reset();
                            ImageLoader.with(activity).load(tripleBrick.secondColumn.getImageURL()).centerCrop().placeholder(R.drawable.light_gray_box).into(holder.secondImage);
                            holder.secondImage.setVisibility(View.VISIBLE);
                            // INVISIBLE, unlike GONE, keeps the third tile's space, so the visible
                            // tiles keep their one-third widths.
                            holder.thirdImage.setVisibility(View.INVISIBLE);
                            holder.secondTile.setVisibility(View.VISIBLE);
                            holder.thirdTile.setVisibility(View.INVISIBLE);
                            holder.secondAuthor.setText(getBrickByline(tripleBrick.secondColumn));
                            holder.secondTitle.setText(getBrickTitle(tripleBrick.secondColumn));
                            holder.secondVideoIcon.setVisibility(tripleBrick.secondColumn.section.videoIcon ? View.VISIBLE : View.GONE);
                            boolean hasGradient = tripleBrick.secondColumn.showAuthor || tripleBrick.secondColumn.showTitle;
                            holder.secondGradient.setVisibility(hasGradient ? View.VISIBLE : View.GONE);
                            // The second image's tag holds the column's section.
                            holder.secondImage.setTag(tripleBrick.secondColumn.section);
                            holder.secondImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startSection(ContentDrawerAdapter.this, activity, tripleBrick.secondColumn.section);
                                }
                            });
                        } else {
                            // Images are reset before hiding so the recycled views drop the
                            // previous row's pictures.
                            holder.secondImage.reset();
                            holder.thirdImage.reset();
                            holder.secondImage.setVisibility(View.INVISIBLE);
                            holder.thirdImage.setVisibility(View.INVISIBLE);
                            holder.secondTile.setVisibility(View.INVISIBLE);
                            holder.thirdTile.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // Both columns present: all three tiles are bound and shown, each with its
                        // own tap handler.
                        holder.secondImage.reset();
                        ImageLoader.with(activity).load(tripleBrick.secondColumn.getImageURL()).centerCrop().placeholder(R.drawable.light_gray_box).into(holder.secondImage);
                        holder.thirdImage.reset();
                        ImageLoader.with(activity).load(tripleBrick.thirdColumn.getImageURL()).centerCrop().placeholder(R.drawable.light_gray_box).into(holder.thirdImage);
                        holder.secondImage.setVisibility(View.VISIBLE);
                        holder.thirdImage.setVisibility(View.VISIBLE);
                        holder.secondTile.setVisibility(View.VISIBLE);
                        holder.thirdTile.setVisibility(View.VISIBLE);
                        holder.secondAuthor.setText(getBrickByline(tripleBrick.secondColumn));
                        holder.secondTitle.setText(getBrickTitle(tripleBrick.secondColumn));
                        holder.secondVideoIcon.setVisibility(tripleBrick.secondColumn.section.videoIcon ? View.VISIBLE : View.GONE);
                        holder.thirdAuthor.setText(getBrickByline(tripleBrick.thirdColumn));
                        holder.thirdTitle.setText(getBrickTitle(tripleBrick.thirdColumn));
                        holder.thirdVideoIcon.setVisibility(tripleBrick.thirdColumn.section.videoIcon ? View.VISIBLE : View.GONE);
                        boolean hasGradientSecond = tripleBrick.secondColumn.showAuthor || tripleBrick.secondColumn.showTitle;
                        holder.secondGradient.setVisibility(hasGradientSecond ? View.VISIBLE : View.GONE);
                        boolean hasGradientThird = tripleBrick.thirdColumn.showAuthor || tripleBrick.thirdColumn.showTitle;
                        holder.thirdGradient.setVisibility(hasGradientThird ? View.VISIBLE : View.GONE);
                        holder.secondImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startSection(ContentDrawerAdapter.this, activity, tripleBrick.secondColumn.section);
                            }
                        });
                        holder.thirdImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startSection(ContentDrawerAdapter.this, activity, tripleBrick.thirdColumn.section);
                            }
                        });
                    }
                } else {
                    // Single brick: the other two tiles are removed from layout.
                    holder.secondTile.setVisibility(View.GONE);
                    holder.thirdTile.setVisibility(View.GONE);
                }
            } else if (listItem.getItemType() == 10) {
                log.d("item type guideswitch convertview %s - %s", convertView, convertView != null ? convertView.getTag() : null);
                RowHolder holder;
                // A recycled row is reused only when its root container has already been laid out
                // with a positive width; otherwise a fresh row is inflated and the recycled one is
                // dropped.
                if (rowView != null && ((RowHolder) rowView.getTag()).rootContainer.getWidth() > 0) {
                    holder = (RowHolder) rowView.getTag();
                } else {
                    rowView = inflater.inflate(R.layout.content_drawer_row_guideswitcher, parent, false);
                    holder = new RowHolder();
                    rowView.setTag(holder);
                    holder.topText = (TextDisplay) rowView.findViewById(R.id.toptext);
                    holder.bottomText = (TextDisplay) rowView.findViewById(R.id.bottomtext);
                    holder.rootContainer = (ViewGroup) rowView.findViewById(R.id.root_container);
                }

                holder.topText.setText(listItem.getTitle());
                holder.bottomText.setText(listItem.getDescription());
                // The whole row container opens the regional editions screen.
                holder.rootContainer.setOnClickListener(regionalEditionsClickListener);

                log.d("parent %s and root %s", parent.getWidth(), holder.rootContainer.getWidth());

                // Give the root container fresh layout params while it still has no width
                if (parent.getWidth() > 0 && holder.rootContainer.getWidth() == 0) {
                    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT);
                    holder.rootContainer.setLayoutParams(layoutParams);
                    // Asks for a new layout pass so the replaced params take effect.
                    holder.rootContainer.requestLayout();
                }
            } else if (listItem.getItemType() == 12) {
                final SearchResultHeader header = (SearchResultHeader) listItem;
                // The Top search header shows a service icon and a title; other search headers
                // reuse the plain header layout with a title only.
                if (header.type == SearchResultHeader.HeaderType.Top) {
                    SearchHeaderHolder holder;
                    if (rowView != null) {
                        holder = (SearchHeaderHolder) rowView.getTag();
                    } else {
                        rowView = inflater.inflate(R.layout.content_drawer_row_search_header, parent, false);
                        holder = new SearchHeaderHolder();
                        holder.icon = (FLMediaView) rowView.findViewById(R.id.icon);
                        holder.title = (TextDisplay) rowView.findViewById(R.id.title);
                        rowView.setTag(holder);
                    }

                    holder.title.setText(header.title);
                    // The icon is shown only when the service config and its icon both exist, and
                    // hidden otherwise so a recycled row loses its old icon.
                    ConfigService service = FlipboardManager.getFlipboardManager().getConfigServiceOrDefault(header.service);
                    if (service != null && service.getIcon() != null) {
                        ImageLoader.with(inflater.getContext()).load(service.getIcon()).into(holder.icon);
                        holder.icon.setVisibility(View.VISIBLE);
                    } else {
                        holder.icon.setVisibility(View.GONE);
                    }
                } else {
                    TextHeaderHolder holder;
                    if (rowView != null) {
                        holder = (TextHeaderHolder) rowView.getTag();
                    } else {
                        rowView = inflater.inflate(R.layout.content_drawer_row_header, parent, false);
                        holder = new TextHeaderHolder();
                        holder.title = (TextDisplay) rowView.findViewById(R.id.title);
                        rowView.setTag(holder);
                    }

                    String title = header.title;
                    // Removes a leading category name from the title; title "Sports News" with
                    // categoryList "Sports" becomes "News" after the trim.
                    if (title.startsWith(header.categoryList)) {
                        title = title.substring(header.categoryList.length()).trim();
                    }
                    holder.title.setText(title);
                }
            } else {
                // Default row for every other type, including type 4 sections without a brick.
                RowHolder holder;
                if (rowView != null) {
                    holder = (RowHolder) rowView.getTag();
                    holder.icon.reset();
                } else {
                    rowView = inflater.inflate(R.layout.content_drawer_row_default, parent, false);
                    holder = new RowHolder();
                    rowView.setTag(holder);
                    holder.topText = (TextDisplay) rowView.findViewById(R.id.toptext);
                    holder.topTextSuffix = (TextDisplay) rowView.findViewById(R.id.toptext_suffix);
                    holder.bottomText = (TextDisplay) rowView.findViewById(R.id.bottomtext);
                    holder.verifiedImage = (FLMediaView) rowView.findViewById(R.id.verified_image);
                    holder.icon = (FLMediaView) rowView.findViewById(R.id.listview_icon);
                    holder.unreadCount = (TextDisplay) rowView.findViewById(R.id.unreadCount);
                    holder.followButton = (FollowButton) rowView.findViewById(R.id.follow_button);
                    holder.contentView = rowView.findViewById(R.id.content_drawer_row_default_layout);
                }

                // Sections get a follow button and a tap handler; other items get neither, and
                // their content view is made non-clickable.
                boolean isSection = listItem instanceof ConfigSection;
                if (isSection) {
                    final ConfigSection sectionItem = (ConfigSection) listItem;
                    String remoteId = String.valueOf(sectionItem.remoteid);
                    // Looks up the user's section by the item's remote id; when none exists a new
                    // Section is built from the item and added to the user as a hidden section, so
                    // the follow button always has a Section to act on.
                    Section section = FlipboardManager.getFlipboardManager().getCurrentUser().findSectionById(remoteId);
                    if (section == null) {
                        section = new Section(sectionItem);
                        FlipboardManager.getFlipboardManager().getCurrentUser().addHiddenSection(section);
                    }
                    holder.followButton.setVisibility(View.VISIBLE);
                    // Follows from this row are labelled with the fixed source
                    // "simple_content_guide", whatever guideName holds.
                    holder.followButton.setFrom("simple_content_guide");
                    holder.followButton.setSection(section);
                    holder.contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startSection(ContentDrawerAdapter.this, activity, sectionItem);
                        }
                    });
                } else {
                    holder.followButton.setVisibility(View.GONE);
                    // Clearing the listener and clickability undoes the section setup a recycled
                    // row may still carry.
                    holder.contentView.setOnClickListener(null);
                    holder.contentView.setClickable(false);
                }

                TextDisplay topText = holder.topText;
                TextDisplay bottomText = holder.bottomText;
                FLMediaView listviewIcon = holder.icon;

                if (topText != null) {
                    String title = listItem.getName();
                    // Three service ids get fixed display titles with a beta marker in place of
                    // the item's name.
                    if (listItem instanceof ConfigService) {
                        String serviceId = ((ConfigService) listItem).id;
                        if ("bluesky".equals(serviceId)) {
                            title = "Bluesky (beta)";
                        } else if ("pixelfed".equals(serviceId)) {
                            title = "Pixelfed (beta)";
                        } else if ("mastodon".equals(serviceId)) {
                            title = "Mastodon (beta)";
                        }
                    }
                    topText.setText(title);
                    // Disabled items take the theme's tertiary text color, others the primary one.
                    topText.setTextColor(AndroidUtils.resolveThemeColor(activity,
                            listItem.isDisabled() ? R.attr.textTertiary : R.attr.textPrimary));
                }

                if (bottomText != null) {
                    // The description line is hidden when null or empty.
                    if (listItem.getDescription() != null && !listItem.getDescription().isEmpty()) {
                        bottomText.setVisibility(View.VISIBLE);
                        bottomText.setText(listItem.getDescription());
                    } else {
                        bottomText.setVisibility(View.GONE);
                    }
                }

                // The icon string is tried first as the name of a drawable in this app's package,
                // then as an http URL for the image loader; any other string hides the icon.
                if (listviewIcon != null && listItem.getIcon() != null) {
                    listviewIcon.setVisibility(View.VISIBLE);
                    // getIdentifier returns 0 when no drawable has that name.
                    int iconcode = activity.getResources().getIdentifier(listItem.getIcon(), "drawable", packageName);
                    if (iconcode != 0) {
                        listviewIcon.setBitmap(iconcode);
                    } else {
                        String listItemIcon = listItem.getIcon();
                        if (listItemIcon != null) {
                            if (listItemIcon.startsWith("http")) {
                                ImageLoader.ImageRequest request = ImageLoader.with(inflater.getContext());
                                // Profile sections get a circular crop.
                                if (isSection && "profile".equals(((ConfigSection) listItem).feedType)) {
                                    request.circleCrop();
                                }
                                request.load(listItemIcon).into(listviewIcon);
                            } else {
                                listviewIcon.reset();
                                listviewIcon.setVisibility(View.GONE);
                            }
                        } else if (isSection) {
                            ConfigSection section = (ConfigSection) listItem;
                            if (section.remoteid != null) {
                                ConfigService service = FlipboardManager.getFlipboardManager().getConfigServiceOrDefault(String.valueOf(section.remoteid));
                                if (service != null) {
                                    ImageLoader.ImageRequest serviceRequest = ImageLoader.with(inflater.getContext());
                                    if ("profile".equals(section.feedType)) {
                                        serviceRequest.circleCrop();
                                    }
                                    serviceRequest.load(service.getIcon()).into(listviewIcon);
                                }
                            } else {
                                listviewIcon.reset();
                                listviewIcon.setVisibility(View.GONE);
                            }
                        }
                    }
                    // Each time an icon is shown its size is set to the row icon dimension.
                    ViewGroup.LayoutParams params = listviewIcon.getLayoutParams();
                    params.width = activity.getResources().getDimensionPixelSize(R.dimen.row_icon_size);
                    params.height = activity.getResources().getDimensionPixelSize(R.dimen.row_icon_size);
                } else {
                    listviewIcon.setVisibility(View.GONE);
                }

                TextDisplay topSubText = holder.topTextSuffix;
                if (topSubText != null) {
                    // A null suffix clears the text so a recycled row does not keep the old
                    // suffix.
                    String suffix = listItem.getTitleSuffix();
                    if (suffix != null) {
                        topSubText.setText(suffix);
                    } else {
                        topSubText.setText(null);
                    }
                }

                // The service config, looked up by the item's service id as a string, feeds both
                // the verified badge image and the choice whether unread counts apply.
                ConfigService service = FlipboardManager.getFlipboardManager().getConfigServiceOrDefault(String.valueOf(listItem.getService()));
                FLMediaView verifiedImage = holder.verifiedImage;
                if (verifiedImage != null) {
                    // The badge shows only for verified items that name a service.
                    if (listItem.isVerified() && listItem.getService() != null) {
                        ImageLoader.with(inflater.getContext()).load(service.getVerifiedImageURLOrDefault()).into(verifiedImage);
                        verifiedImage.setVisibility(View.VISIBLE);
                    } else {
                        verifiedImage.setVisibility(View.GONE);
                    }
                }

                TextDisplay unreadCount = holder.unreadCount;
                // Unread counts show only for services that support them and counts above zero;
                // 1000 or more shows as "999+", so 42 shows "42" and 1500 shows "999+".
                if (service.supportsUnreadCounts) {
                    if (listItem.getUnreadCount() > 0) {
                        unreadCount.setText(listItem.getUnreadCount() >= 1000 ? "999+" : Integer.toString(listItem.getUnreadCount()));
                        unreadCount.setVisibility(View.VISIBLE);
                    } else {
                        unreadCount.setVisibility(View.GONE);
                    }
                } else {
                    unreadCount.setVisibility(View.GONE);
                }

                // Runs last so it overrides whatever visibility the icon steps above set.
                if (listItem.hideImageURL()) {
                    listviewIcon.setVisibility(View.GONE);
                }
            }
            // Applied after every branch, since a recycled row keeps the visibility of the item it
            // showed before.
            if (listItem.isInvisible()) {
                rowView.setVisibility(View.INVISIBLE);
            } else {
                rowView.setVisibility(View.VISIBLE);
            }
            return rowView;
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift whenever items are added or removed.
        return false;
    }

    /**
     * The loading placeholder, type 1 headers and type 12 search headers are not clickable, and
     * out-of-range positions are disabled too.
     */
    @Override
    public boolean isEnabled(int position) {
        if (position < items.size() && !items.isEmpty()) {
            ContentDrawerListItem item = items.get(position);
            // Compared by reference, so only the exact placeholder object is disabled.
            if (item == loadingItem) {
                return false;
            }
            if (item.getItemType() == 1) {
                return false;
            }
            if (item.getItemType() == 12) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Removes the placeholder by identity and clears loadingItem so showLoadingItem can add a new
     * one; does nothing when none is shown.
     */
    public void removeLoadingItem() {
        checkUiThread();
        if (loadingItem != null) {
            items.remove(loadingItem);
            loadingItem = null;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the contents in place rather than the list reference, so the adapter keeps reading
     * the list it was built with; a null argument is logged and ignored.
     */
    public void setItems(List<ContentDrawerListItem> items) {
        checkUiThread();

        if (items != null) {
            List<ContentDrawerListItem> newItems;
            if (filterRemoteFolders) {
                newItems = filterFolders(items);
            } else {
                newItems = items;
            }

            this.items.clear();
            this.items.addAll(newItems);
            // The old carousel no longer matches the data, so the reference is dropped until
            // getView binds a carousel again.
            this.carouselView = null;
            this.notifyDataSetChanged();
        } else {
            FlipLog.MAIN.warn("Tried to setItems to a null list in content drawer, ignoring");
        }
    }

    /**
     * Holder for type 1 headers, kept in the row's tag.
     */
    static class HeaderHolder {
        TextDisplay title;
    }

    /**
     * Shared by the account row, the type 10 row and the default row; each branch fills only the
     * fields its layout provides, and the rest stay null.
     */
    static class RowHolder {
        ViewGroup rootContainer;
        FLMediaView icon;
        TextDisplay topText;
        TextDisplay topTextSuffix;
        TextDisplay bottomText;
        FLMediaView verifiedImage;
        TextDisplay unreadCount;
        FollowButton followButton;
        View contentView;
    }

    /**
     * Views for up to three brick tiles; the first tile is always bound, while the second and
     * third are shown or hidden per brick kind.
     */
    static class BrickHolder {
        LinearLayout imageContainer;
        FLMediaView firstImage, secondImage, thirdImage;
        FLStaticTextView firstTitle, secondTitle, thirdTitle;
        FLStaticTextView firstAuthor, secondAuthor, thirdAuthor;
        View firstVideoIcon, secondVideoIcon, thirdVideoIcon;
        View secondTile, thirdTile;
        View subheadDivider;
        FLStaticTextView subhead;
        View firstGradient, secondGradient, thirdGradient;
    }

    /**
     * Holder for the Top search header, with a service icon and a title.
     */
    static class SearchHeaderHolder {
        FLMediaView icon;
        TextDisplay title;
    }

    /**
     * Holder for other search headers, inflated from the same layout as type 1 headers but under
     * its own view type.
     */
    static class TextHeaderHolder {
        TextDisplay title;
    }

    /**
     * Holder for type 13 headers; its views carry the regional editions listener set at inflation.
     */
    static class GuideSwitcherHolder {
        FLTextView topText;
        View arrowView;
    }
}
