/*
 * Lays out and draws text on a plain View with its own line breaker instead of a platform text
 * layout. layoutText filters the text into the shared chars buffer, measures each char into the
 * static charWidths array, and builds the lines list of TextLine runs (slices of chars with a
 * position) plus StringLine literals for hyphens and ellipses. onMeasure goes through measureSize,
 * which reruns layoutText only when the size or text changed, and sizes the view from lineCount
 * and maxLineWidth. onDraw calls layoutText again with the real size, which returns at once when
 * the layout is cached, then draws every run. setText, setCorner and setMaxLines clear lines so
 * that the next layoutText call starts over.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import flipboard.gui.CarouselPage;
import app.util2.AndroidUtils;
import flipboard.core.R;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipLog;
import app.ads2.SnackbarHelper;
import app.util.AgentInfoHolder;
import app.util.StringFormatter;
import app.util.StringUtils;

/**
 * A view that displays static text.
 */
public class FLStaticTextView extends View implements CarouselPage, TextDisplay {

    /**
     * Soft hyphen. copyFilteredChars drops it for single-line text; layoutText treats it as an
     * optional break point whose visible cost is hyphenWidth.
     */
    private static final char SHY = '\u00AD';
    private static final FlipLog textLog = FlipLog.getLog("text");
    /**
     * Shared by every instance and overwritten by each layoutText call, which reads it only within
     * that call. Its length caps how many filtered chars one layout handles.
     */
    private static final float[] charWidths = new float[8192];
    private static final FlipLog measureLog = FlipLog.getLog("measure");
    /**
     * Used both to measure and to draw; the inner line classes draw with it too.
     */
    final Paint paint;
    /**
     * Filtered copy of the text that TextLine start/end index into. It only grows, so a shorter
     * text reuses the larger buffer.
     */
    char[] chars;
    private CharSequence text;
    /**
     * Null means the layout must be rebuilt. layoutText returns at once when this is non-null and
     * the size matches measuredWidth and measuredHeight.
     */
    private List<TextLine> lines;

    /**
     * With corner set, lines in the band cornerY deep from the top (TOP_RIGHT) or from the bottom
     * (BOTTOM_RIGHT) may only reach cornerX minus the left padding.
     */
    private int cornerX;
    private int cornerY;
    private Corner corner;

    /**
     * Font height times lineSpacingMultiplier. Baselines are lineHeight plus leading apart, and
     * the first line takes just lineHeight.
     */
    private float lineHeight;
    private float fontHeight;
    private float lineSpacingMultiplier = 1.0f;
    /**
     * Taken from the font metrics in layoutText and added between every pair of lines.
     */
    public float leading;

    /**
     * Forces measureSize to call layoutText even when the measure spec sizes have not changed.
     */
    private boolean layoutDirty;
    /**
     * The outer sizes last passed to layoutText, used as its cache key. Setting them to 0 forces a
     * new layout.
     */
    private int measuredWidth;
    private int measuredHeight;

    /**
     * Filled from the android:lines attribute; measureSize reserves this many rows of height.
     */
    private int minLines;
    private int maxLines;
    /**
     * Filled from android:minLines and exposed by get/setMinLines. layoutText produces nothing
     * when the content height is below this many lineHeights.
     */
    private int lineLimit;

    /**
     * Results of layoutText that measureSize turns into a wrapped width and height.
     */
    private int lineCount;
    private float maxLineWidth;
    private int textColor;
    boolean rtl;
    private boolean justify;
    /**
     * Zero means the cached space, hyphen and ellipsis widths are stale. layoutText remeasures all
     * three when it sees zero, and setTextSize and setTypeface reset it.
     */
    private float spaceWidth;
    private float hyphenWidth;
    private float ellipsisWidth;

    private int textSizePx;

    /**
     * Which side of the view the cut-out set by setCorner sits on.
     */
    public enum Corner {
        TOP_RIGHT,
        BOTTOM_RIGHT;
    }

    /**
     * Accumulated only while the measure log is enabled.
     */
    private int measureCount;
    private long measureNanos;

    public FLStaticTextView(Context context) {
        this(context, null);
    }

    public FLStaticTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.style.FLStaticTextView);
    }

    /**
     * Reads the styled attributes into locals that keep their defaults for any attribute not
     * present, then applies them to the paint and fields after the TypedArray is recycled.
     */
    public FLStaticTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources.Theme theme = context.getTheme();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        text = "";
        AgentInfoHolder.setupPaint(paint);

        int defStyleAttr = defStyle != 0 ? R.style.FLStaticTextView : defStyle;
        int defStyleRes = defStyle != 0 ? defStyle : R.style.FLStaticTextView;

        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.FLStaticTextView, defStyleAttr, defStyleRes);
        int n = ta.getIndexCount();

        // Defaults: the text size of 14 is handed to the paint as raw pixels, and shadowRadius is
        // 2 unless the attribute sets it.
        int textSize = 14;
        int maxLines = 0;
        int lines = 0;
        int minLines = 0;
        String fontWeight = null;
        int shadowColor = 0;
        float shadowDx = 0;
        float shadowDy = 0;
        float shadowRadius = 2;
        int color = 0xFF000000;

        // getIndexCount covers only the attributes actually given, so any attribute not listed
        // leaves its default.
        for (int i = 0; i < n; i++) {
            int a = ta.getIndex(i);
            if (a == R.styleable.FLStaticTextView_android_lines) {
                lines = ta.getInt(a, 0);
            } else if (a == R.styleable.FLStaticTextView_android_maxLines) {
                maxLines = ta.getInt(a, 0);
            } else if (a == R.styleable.FLStaticTextView_android_minLines) {
                minLines = ta.getInt(a, 0);
            } else if (a == R.styleable.FLStaticTextView_android_text) {
                // The text also becomes the accessibility content description.
                text = ta.getText(a);
                setContentDescription(text);
            } else if (a == R.styleable.FLStaticTextView_android_textSize) {
                textSize = ta.getDimensionPixelSize(a, textSize);
            } else if (a == R.styleable.FLStaticTextView_fontweight) {
                fontWeight = ta.getString(a);
            } else if (a == R.styleable.FLStaticTextView_justification) {
                String justification = ta.getString(a);
                // Only the exact value "full" turns on justification; any other value leaves it
                // off.
                if ("full".equals(justification)) {
                    justify = true;
                }
            } else if (a == R.styleable.FLStaticTextView_android_lineSpacingMultiplier) {
                lineSpacingMultiplier = ta.getFloat(a, 1f);
            } else if (a == R.styleable.FLStaticTextView_android_textColor) {
                color = ta.getInt(a, 0);
            } else if (a == R.styleable.FLStaticTextView_android_shadowColor) {
                shadowColor = ta.getInt(a, 0);
            } else if (a == R.styleable.FLStaticTextView_android_shadowDx) {
                shadowDx = ta.getFloat(a, 0);
            } else if (a == R.styleable.FLStaticTextView_android_shadowDy) {
                shadowDy = ta.getFloat(a, 0);
            } else if (a == R.styleable.FLStaticTextView_android_shadowRadius) {
                shadowRadius = ta.getFloat(a, 0);
            } else if (a == R.styleable.FLStaticTextView_textAlignment) {
                // 0 selects left-to-right, 1 right-to-left, and 2 takes the direction from
                // SnackbarHelper.isRtl(). Setting right-to-left also turns justification off.
                int alignment = ta.getInt(R.styleable.FLStaticTextView_textAlignment, 0);
                switch (alignment) {
                    case 0:
                        setRtlAlignment(false);
                        break;
                    case 1:
                        setRtlAlignment(true);
                        break;
                    case 2:
                        setRtlAlignment(SnackbarHelper.isRtl());
                        break;
                }
            }
        }

        // The TypedArray must be released once read; no ta calls may follow.
        ta.recycle();

        // With no fontweight attribute, the raw android textStyle string decides: the two listed
        // values select "bold", anything else or no attrs at all gives "normal".
        if (fontWeight == null) {
            if (attrs != null) {
                String typeface = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (typeface != null && (typeface.equals("0x1") || typeface.equals("0x3"))) {
                    fontWeight = "bold";
                } else {
                    fontWeight = "normal";
                }
            } else {
                fontWeight = "normal";
            }
        }

        // The android:lines value goes to minLines and the android:minLines value to lineLimit,
        // matching how measureSize and layoutText read them.
        this.minLines = lines;
        this.maxLines = maxLines;
        this.lineLimit = minLines;
        textSizePx = textSize;
        // The font lookup through FlipboardManager is skipped in the layout editor preview, which
        // keeps the paint's default typeface there.
        if (!isInEditMode()) {
            paint.setTypeface(FlipboardManager.getFlipboardManager().getFontByName(fontWeight));
        }
        paint.setTextSize(textSize);
        // Only stored here; onDraw applies it to the paint.
        setTextColor(color);
        // A shadow is added only for a non-zero shadow color.
        if (shadowColor != 0) {
            paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
    }

    /**
     * Returns true when the word scan in layoutText may end a word between prev and next with no
     * space added; false keeps the two chars in one word. The checks run in order, so a forbidden
     * line start or end wins over a later allowed break. Example: for prev '-' and next 'a',
     * neither forbidding list matches, '-' is in the break-after list, so "well-known" splits into
     * "well-" and "known", placed side by side.
     */
    private boolean needsSpace(char prev, char next) {
        // Characters that may not start a line
        switch (next) {
            case ' ':
            case '!':
            case '%':
            case ')':
            case ',':
            case '.':
            case ':':
            case ';':
            case '>':
            case '?':
            case ']':
            case '}':
            case '\u00a2':
            case '\u00a8':
            case '\u00b0':
            case '\u00b7':
            case '\u00bb':
            case '\u02c7':
            case '\u02c9':
            case '\u2015':
            case '\u2016':
            case '\u2019':
            case '\u201d':
            case '\u201e':
            case '\u201f':
            case '\u2020':
            case '\u2021':
            case '\u203a':
            case '\u2103':
            case '\u2236':
            case '\u3001':
            case '\u3002':
            case '\u3003':
            case '\u3006':
            case '\u3009':
            case '\u300b':
            case '\u300c':
            case '\u300d':
            case '\u300e':
            case '\u300f':
            case '\u3011':
            case '\u3015':
            case '\u3017':
            case '\u3019':
            case '\u301e':
            case '\u301f':
            case '\ufe35':
            case '\ufe39':
            case '\ufe3d':
            case '\ufe3f':
            case '\ufe43':
            case '\ufe58':
            case '\ufe5a':
            case '\ufe5c':
            case '\uff01':
            case '\uff02':
            case '\uff05':
            case '\uff07':
            case '\uff09':
            case '\uff0c':
            case '\uff0e':
            case '\uff1a':
            case '\uff1b':
            case '\uff1f':
            case '\uff3d':
            case '\uff40':
            case '\uff5c':
            case '\uff5d':
            case '\uff5e':
            case '\uff60':
                return false;
        }

        // Characters that may not end a line
        switch (prev) {
            case '$':
            case '(':
            case '*':
            case ',':
            case '[':
            case '\u00a3':
            case '\u00a5':
            case '\u00ab':
            case '\u00b7':
            case '\u2018':
            case '\u201c':
            case '\u3008':
            case '\u300a':
            case '\u300c':
            case '\u300e':
            case '\u3010':
            case '\u3014':
            case '\u3016':
            case '\u3018':
            case '\u301d':
            case '\ufe57':
            case '\ufe59':
            case '\ufe5b':
            case '\uff04':
            case '\uff08':
            case '\uff0e':
            case '\uff3b':
            case '\uff5b':
            case '\uff5f':
            case '\uffe1':
            case '\uffe5':
                return false;
        }

        // Characters after which a line may break
        switch (prev) {
            case '-':
            case '\u3001':
            case '\u3002':
            case '\u3009':
            case '\u300b':
            case '\u3011':
            case '\uff02':
            case '\uff07':
            case '\uff09':
            case '\uff0c':
            case '\uff1f':
            case '\uff5d':
                return true;
        }

        // Any boundary touching a char in this range may break, unless the two lists above forbade
        // it.
        if (prev >= '\u4e00' && prev <= '\u9faf') {
            return true;
        }

        if (next >= '\u4e00' && next <= '\u9faf') {
            return true;
        }

        // For this range and the one below, a break is allowed only where the text enters or
        // leaves the range; two neighbours both inside it stay together.
        if (prev >= '\u3040' && prev <= '\u309F') {
            return !(next >= '\u3040' && next <= '\u309F');
        }

        if (next >= '\u3040' && next <= '\u309F') {
            return !(prev >= '\u3040' && prev <= '\u309F');
        }

        if (prev >= '\u31F0' && prev <= '\u31FF') {
            return !(next >= '\u31F0' && next <= '\u31FF');
        }

        return next >= '\u31F0' && next <= '\u31FF' && !(prev >= '\u31F0' && prev <= '\u31FF');
    }

    private void resetLayout() {}

    /**
     * Turns the measure specs into a size, calling layoutText only when the cached layout cannot
     * be reused. lineHeight and leading come from the last layoutText call.
     */
    private void measureSize(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // A lines attribute fixes the height to that many rows, or to as many as fit under
        // AT_MOST. Example: lineHeight 20, leading 4, heightSize 100 and minLines 5 give (100 -
        // 20) / 24 = 3, plus 1 is 4 rows, so the height is ceil(20 + 3 * 24) = 92 plus padding,
        // and the mode becomes EXACTLY.
        if (minLines > 0) {
            int min;
            switch (heightMode) {
                case MeasureSpec.AT_MOST:
                    min = Math.min(minLines, ((int) ((heightSize - lineHeight) / (lineHeight + leading))) + 1);
                    heightSize = (int) Math.ceil(lineHeight + (min - 1) * (lineHeight + leading)) + getPaddingTop() + getPaddingBottom();
                    heightMode = MeasureSpec.EXACTLY;
                    break;
                case MeasureSpec.UNSPECIFIED:
                    min = minLines;
                    heightSize = (int) Math.ceil(lineHeight + (min - 1) * (lineHeight + leading)) + getPaddingTop() + getPaddingBottom();
                    heightMode = MeasureSpec.EXACTLY;
                    break;
            }
        }

        // Do we need to layout to measure this time.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(widthSize, heightSize);
            return;
        }

        // An unspecified dimension is laid out as unbounded so no text is cut.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            widthSize = Integer.MAX_VALUE;
        }
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            heightSize = Integer.MAX_VALUE;
        }

        // Relayout when the height changed, when the width changed to something other than the
        // width this layout already wraps to, or when marked dirty. Example: maxLineWidth 180.3
        // with padding 8 and 8 wraps to 197, so a second pass offered 197 keeps the layout.
        if (heightSize != measuredHeight
                || (widthSize != measuredWidth && widthSize != getPaddingLeft() + (int) Math.ceil(maxLineWidth) + getPaddingRight())
                || layoutDirty) {
            layoutText(widthSize, heightSize);
            layoutDirty = false;
        }

        if (widthMode != MeasureSpec.EXACTLY) {
            // Wraps to the widest line plus padding.
            widthSize = getPaddingLeft() + (int) Math.ceil(maxLineWidth) + getPaddingRight();
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            // The first line counts lineHeight and each further line adds lineHeight plus leading.
            // Example: 3 lines, 20 and 4 give 20 + 2 * 24 = 68 plus padding. For lineCount 0 this
            // subtracts one pitch, and the Math.max below keeps the final size non-negative.
            heightSize = (int) Math.ceil(lineHeight + (lineCount - 1) * (lineHeight + leading)) + getPaddingTop() + getPaddingBottom();
        }

        setMeasuredDimension(
                Math.max(0, widthSize),
                Math.max(0, heightSize));
    }

    /**
     * Debug check, run only when the text log is enabled: warns about any run that ends past mw,
     * starts at a negative x, or whose stored width differs from a fresh paint measurement.
     */
    private void validateLines(String what, int mw) {
        if (lines != null) {
            for (TextLine line : lines) {
                if (line.x + line.width > mw) {
                    FlipLog.MAIN.warn("invalid line width: %f > %f, %s", line.x + line.width, mw, line);
                }
                if (line.x < 0) {
                    FlipLog.MAIN.warn("invalid x position: %s", line);
                }
                if (line.width != paint.measureText(line.getText2())) {
                    FlipLog.MAIN.warn("invalid string width: %f != %f, %s", line.width, paint.measureText(line.getText2()), line);
                }
            }
            StringBuilder s = new StringBuilder();
            for (TextLine line : lines) {
                if (s.length() > 0) {
                    s.append("|");
                }
                s.append(line.toString());
            }
        }
    }

    /**
     * Rebuilds lines, lineCount and maxLineWidth for the outer size mw by mh. Every return after
     * the list is reset leaves an empty list and lineCount 0, so measureSize gets zero content
     * size and onDraw draws nothing.
     */
    private void layoutText(int mw, int mh) {
        resetLayout();

        if (lines != null && measuredWidth == mw && measuredHeight == mh) {
            return;
        }

        textLog.debug("formatText mw=%d/%d, mh=%d/%d", mw, measuredWidth, mh, measuredHeight);

        // Example: top -18 and bottom 5 give fontHeight 23, and a multiplier of 1.2 gives
        // lineHeight 27.6.
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        fontHeight = fontMetrics.bottom - fontMetrics.top;
        lineHeight = (fontHeight) * lineSpacingMultiplier;
        leading = fontMetrics.leading;

        // The size is recorded before the early returns, so a repeat call with the same size
        // returns at the cache check instead of failing again.
        measuredWidth = mw;
        measuredHeight = mh;

        lines = new ArrayList<TextLine>(10);
        lineCount = 0;
        maxLineWidth = 0f;

        int w = mw - (getPaddingLeft() + getPaddingRight());
        int h = mh - (getPaddingTop() + getPaddingBottom());

        int nchars = text.length();
        // Not even one line fits.
        if (w <= 0 || h < lineHeight) {
            return;
        }
        // A negative maxLines shows nothing. Example for lineLimit: 2 lines of 20 need h of 40, so
        // h 35 yields an empty layout.
        if (maxLines < 0 || nchars == 0 || lineLimit > 0 && h < lineHeight * lineLimit) {
            return;
        }

        if (chars == null || chars.length < nchars) {
            chars = new char[nchars];
        }

        boolean singleLine = (maxLines == 1);
        // Filtering only removes or replaces chars, so the count can only shrink.
        nchars = copyFilteredChars(text, 0, nchars, chars, maxLines, singleLine);
        nchars = Math.min(nchars, charWidths.length);
        if (nchars == 0) {
            return;
        }

        paint.getTextWidths(chars, 0, nchars, charWidths);
        // The three widths are measured once per paint setup and reused until setTextSize or
        // setTypeface zeroes spaceWidth.
        if (spaceWidth == 0) {
            float[] cachedWidths = new float[3];
            paint.getTextWidths(" -\u2026", 0, 3, cachedWidths);
            spaceWidth = cachedWidths[0];
            hyphenWidth = cachedWidths[1];
            ellipsisWidth = cachedWidths[2];
        }

        // Putting the first baseline at minus the font top places the tallest glyph top at y 0.
        float baseline = -fontMetrics.top;
        lineCount = 1;

        // maxLines 0 means no limit, then the count is capped by how many rows fit. Example: h
        // 100, lineHeight 20, leading 4 give (100 - 20) / 24 + 1 = 4.
        int maxLines1 = maxLines == 0 ? Integer.MAX_VALUE : maxLines;
        maxLines1 = Math.min(maxLines1, ((int) ((h - lineHeight) / (lineHeight + leading))) + 1);
        // While lastLine holds, an overflowing word is replaced by an ellipsis instead of
        // wrapping.
        boolean lastLine = (lineCount >= maxLines1);

        // x is the pen position on the current line and j the next unread char. addLine is true
        // while the line holds nothing yet. currentLine is the run that later words may extend,
        // spaceCount counts runs that end in a space (the gaps justification can widen), and
        // lineStart is the index of the current line's first run in lines.
        char ch = chars[0];
        float x = 0f;
        int j = 0;
        boolean addLine = true;
        TextLine currentLine = null;
        int spaceCount = 0;
        int lineStart = 0;

        // Each pass places one word or a part of one; the loop ends at the end of the text, at the
        // line limit, or after an ellipsis.
        for (; ; ) {
            // Checks whether the current line falls inside the corner band; if so the usable width
            // mw1 shrinks to cornerX minus the left padding.
            boolean isCorner = (corner == Corner.TOP_RIGHT && (baseline + fontMetrics.top) < cornerY) ||
                    (corner == Corner.BOTTOM_RIGHT && (baseline - fontMetrics.top) > (h - cornerY));
            maxLineWidth = Math.min(maxLineWidth, w);
            int mw1 = (isCorner ? cornerX - getPaddingLeft() : w);

            // End of text
            if (ch == 0) {
                maxLineWidth = Math.max(maxLineWidth, x);
                break;
            }
            // Skip the separator that ended the previous word
            if (ch == ' ' || ch == '\u200b') {
                j++;
                ch = (j == nchars) ? 0 : chars[j];
            }

            // The run count before this word; an ellipsis removes everything from here so the
            // word's pieces disappear.
            int wordIndex = lines.size();
            int start = j;
            // ncopy and s mark the last soft-hyphen split that still fits with a hyphen. If the
            // word then overflows, runs after ncopy are dropped and the next line restarts at s.
            int ncopy = wordIndex;
            int s = start;
            int i = s;
            // ww is the width of the piece being scanned, and cw the width of the pieces of this
            // word already emitted.
            float ww = 0f, cw = 0f;
            float hyphenatedWidth = 0f;
            boolean hyphenated = false;
            boolean addSpace;

            // Scan one word, splitting it at soft hyphens that still fit on the line
            for (; ; ) {
                // addSpace true means a separator or the end follows, so a space width is added
                // after the word.
                if (ch == 0 || ch == '\n' || ch == ' ' || ch == '\u200b') {
                    addSpace = true;
                    break;
                }
                char prev = ch;
                // At a soft hyphen that fits with a hyphen, the scanned piece becomes its own run.
                // Example: x 50, mw1 100, hyphen 5, "extra" 30: 50 + 30 + 5 fits, so "extra" is
                // placed at 50 and cw becomes 30. If "ordinary" is 40, 50 + 30 + 40 = 120
                // overflows, so a "-" is drawn at 80 and "ordinary" moves to the next line.
                if (ch == SHY) {
                    if (x + cw + ww + hyphenWidth <= mw1) {
                        lines.add(new TextLine(start, i, x + cw, baseline, ww));
                        start = i + 1;
                        cw += ww;
                        if (x + cw + hyphenWidth <= mw1) {
                            ncopy = lines.size();
                            s = start;
                            j = s;
                            hyphenatedWidth = cw;
                            hyphenated = true;
                        }
                        // A piece has been placed, so the line is no longer empty and the
                        // oversize-word cutting below is skipped.
                        addLine = false;
                        ww = 0;
                        currentLine = null;
                    }
                } else {
                    // The soft hyphen itself adds no width; it is drawn only as the "-" literal
                    // when the word breaks there.
                    ww += charWidths[i];
                }

                i += 1;

                if (i == nchars) {
                    ch = 0;
                } else {
                    ch = chars[i];
                }

                // An allowed break inside a word ends it with no space added, as after a hyphen.
                if (ch != 0 && needsSpace(prev, ch)) {
                    textLog.debug("needsspace=false, ch='%c', ch=0x%x", ch, (int) ch);
                    addSpace = false;
                    break;
                }
            }

            // Only the first word on a line may be cut; later words that do not fit wrap whole.
            if (addLine) {
                float px = x + cw;
                // measureWidth gives ww for left-to-right text and a fresh paint measurement for
                // right-to-left.
                if (px + measureWidth(chars, s, i - s, ww) > mw1) {
                    // The word alone is wider than the line, cut it
                    while (i > start && px + measureWidth(chars, s, i - s, ww) > mw1) {
                        i -= 1;
                        ch = chars[i];
                        ww -= charWidths[i];
                    }

                    // On the last line the prefix shrinks further to leave room for an ellipsis,
                    // and layout stops.
                    if (lastLine) {
                        float l = measureWidth(chars, s, i - s, ww);
                        while (i > start && px + l + ellipsisWidth > mw1) {
                            i -= 1;
                            ww -= charWidths[i];
                            l = measureWidth(chars, s, i - s, ww);
                        }

                        if (start < i) {
                            lines.add(new TextLine(start, i, px, baseline, l));
                        }
                        textLog.debug("word ellipsis firstWord=%s, s=%d, i=%d, nchars=%d/%d, text=%s", addLine, start, i, nchars, text.length(), text);

                        // The ellipsis literal is added only for left-to-right text.
                        if (!rtl) {
                            lines.add(new StringLine("\u2026", px + l, baseline, ellipsisWidth));
                        }
                        maxLineWidth = Math.max(maxLineWidth, px + l + ellipsisWidth);
                        break;
                    }

                    // Terminate word and advance to next line
                    lines.add(new TextLine(start, i, px, baseline, ww));
                    maxLineWidth = Math.max(maxLineWidth, px + ww);
                    baseline += leading + lineHeight;
                    lineStart = lines.size();
                    lineCount += 1;
                    lastLine = (lineCount >= maxLines1);

                    j = i;
                    x = 0f;
                    addLine = true;
                    currentLine = null;
                    spaceCount = 0;
                    continue;
                }
            }

            float l = measureWidth(chars, s, i - s, ww);

            // At the end of the text no room for an ellipsis is needed, so only the word's own
            // width is checked.
            if (lastLine) {
                // Word wrap and add ellipsis if this is the last line and ellipsis is needed

                // Are we over the width limit adding this word and ellipsis?
                float sum = x + cw + l;
                if ((ch == 0 ? 0 : ellipsisWidth) + sum > mw1) {
                    textLog.debug("x=%f, ww=%f, cw=%f, ch=0x%x, mw=%f, sum=%f, i=%d, nchars=%d/%d, text=%s", x, cw, l, (int) ch, mw1, sum, i, nchars, text.length(), text);

                    // Check whether the rest of the text still fits behind this word
                    float remaining = (ch == 0) ? -1 : (mw1 - sum);
                    int k = i;
                    while (k < nchars && remaining >= 0) {
                        remaining -= charWidths[k++];
                    }
                    textLog.debug("remainder=%f", remaining);

                    if (remaining < 0) {
                        textLog.debug("ellipsis y=%f, lh=%f, mh=%f, lc=%d, ml=%d, x=%f, mw=%f, ew=%f", baseline, lineHeight, h, lineCount, maxLines, sum, mw1, ellipsisWidth);
                        // Removes this word's runs, including any soft-hyphen pieces, so the
                        // ellipsis goes where the word began.
                        lines.subList(wordIndex, lines.size()).clear();

                        if (!rtl) {
                            lines.add(new StringLine("\u2026", x, baseline, ellipsisWidth));
                        }
                        maxLineWidth = Math.max(maxLineWidth, x + ellipsisWidth);
                        if (textLog.isEnabled()) {
                            validateLines("ellipsis", mw1);
                        }
                        break;
                    }
                }
            }

            float px = x + cw;
            float sum = px + l;
            if (sum > mw1) {
                // Adding l will exceed the line width

                if (wordIndex < ncopy) {
                    cw = hyphenatedWidth;
                }

                // The next pass rescans from j, which is the word start or the char after the last
                // kept soft hyphen.
                ch = (j == nchars) ? 0 : chars[j];
                lines.subList(ncopy, lines.size()).clear();
                if (hyphenated) {
                    lines.add(new StringLine("-", x + hyphenatedWidth, baseline, hyphenWidth));
                    cw += hyphenWidth;
                }

                // Justify the full width
                if (justify && lastLine == false && mw1 > spaceWidth * 50) {
                    // The last run's trailing space falls at the line end, so it is not a gap to
                    // widen.
                    if (justify && currentLine != null && currentLine.hasTrailingSpace) {
                        spaceCount--;
                    }
                    if (spaceCount > 0) {
                        // d is the extra width per gap; gaps wider than three spaces leave the
                        // line ragged instead. Example: mw1 300, line end 270, three gaps give d
                        // 10, under 3 * 6 for a space of 6, so the runs after each gap shift by
                        // 10, 20 and 30 and the line ends at 300.
                        float d = (mw1 - (x + cw)) / spaceCount;
                        if (d < spaceWidth * 3) {
                            float shiftx = 0;
                            for (int k = lineStart; k < lines.size(); k++) {
                                TextLine line = lines.get(k);
                                line.x += shiftx;
                                if (line.hasTrailingSpace) {
                                    shiftx += d;
                                }
                            }
                            maxLineWidth = mw1;
                        }
                    }
                }

                maxLineWidth = Math.max(maxLineWidth, x + cw);

                // Advance to next line
                if (lastLine) {
                    break;
                }
                baseline += leading + lineHeight;
                lineStart = lines.size();
                lineCount += 1;
                lastLine = (lineCount >= maxLines1);

                x = 0f;
                addLine = true;
                currentLine = null;
                spaceCount = 0;
                continue;
            }

            // Terminate word or line of words
            if (start < i) {
                if (currentLine != null && !justify) {
                    currentLine.end = i;
                    currentLine.width = sum - currentLine.x;
                } else {
                    currentLine = new TextLine(start, i, px, baseline, l);
                    lines.add(currentLine);
                    // Marks a gap that justification may widen.
                    if (ch == ' ') {
                        currentLine.hasTrailingSpace = true;
                        spaceCount++;
                    }
                }
            }

            x += cw + l;
            // A hard newline ends the line even when more would fit.
            if (ch == '\n') {
                // Advance to new line
                maxLineWidth = Math.max(maxLineWidth, x);
                if (lastLine) {
                    break;
                }

                baseline += leading + lineHeight;
                lineStart = lines.size();
                lineCount += 1;
                lastLine = (lineCount >= maxLines1);

                // Consumes the newline so the next pass starts on the char after it.
                i++;
                ch = (i == nchars) ? 0 : chars[i];
                x = 0f;
                addLine = true;
                currentLine = null;
                spaceCount = 0;
            } else if (ch != 0) {
                // A zero-width space or an in-word break adds no gap.
                if (ch != '\u200b' && addSpace) {
                    x += spaceWidth;
                }
                addLine = false;
            }

            // The separator at i, if any, is skipped at the top of the next pass.
            j = i;
        }

        if (textLog.isEnabled()) {
            textLog.info("format mw=%f, mh=%f, ml=%d, lc=%d, wl=%f, fc=%d, \"%s\"", w, h, maxLines, lineCount, maxLineWidth, lines.size(), StringUtils.truncate(getText().toString(), 65));
        }
    }

    /**
     * Copies source into dest and compacts it in place; the write index s never passes the read
     * index, so unread chars are not overwritten. CRLF becomes one newline and a lone CR becomes a
     * newline; runs of space chars collapse to one ' ' and leading ones are dropped. Control and
     * private-use chars are removed, while the non-breaking and zero-width spaces are kept. Soft
     * hyphens are dropped for single-line text. Copying stops at the maxLines-th newline, and
     * spaces before a newline and trailing spaces are removed. Example: "  a\r\n b  " becomes "a\n
     * b".
     */
    private static int copyFilteredChars(CharSequence source, int start, int end, char[] dest, int maxLines, boolean singleLine) {
        int read = 0;
        TextUtils.getChars(source, start, end, dest, 0);
        int s = 0; // end of output
        int newLines = 0;

        while (read < end) {
            int codepoint = Character.codePointAt(dest, read, end);
            read += Character.charCount(codepoint);
            if (codepoint == '\r') {
                if (read < end && dest[read] == '\n') {
                    // Skip
                    continue;
                }

                // Change '\r' to '\n'
                codepoint = '\n';
            } else if (codepoint != '\n' && (codepoint <= 0x20 || codepoint >= 127)) {
                // Regular visible chars pass through unchanged
                if (codepoint == SHY) {
                    if (singleLine) {
                        continue;
                    }
                } else if (codepoint != '\u200b' && codepoint != '\u00a0') {
                    if (Character.isSpaceChar(codepoint)) {
                        // The check reads the last written char, so a space after a kept
                        // non-breaking space is also dropped.
                        if ((s == 0) || Character.isSpaceChar(dest[s - 1])) {
                            // No leading or repeated whitespace
                            continue;
                        }

                        // Change space to ' '
                        codepoint = ' ';
                    } else if (Character.isISOControl(codepoint)
                            || Character.getType(codepoint) == Character.PRIVATE_USE) {
                        continue;
                    }
                }
            }

            if (codepoint == '\n') {
                ++newLines;
                // maxLines 1 stops at the first newline, so single-line text keeps only its first
                // line.
                if (maxLines > 0 && newLines >= maxLines) {
                    break;
                }

                if (s > 0) {
                    if (dest[s - 1] == ' ') {
                        s -= 1;
                    }
                }
            }
            // A supplementary code point writes two chars.
            s += Character.toChars(codepoint, dest, s);
        }

        // Strip trailing whitespace
        for (; s > 0; s--) {
            if (!Character.isSpaceChar(dest[s - 1])) {
                break;
            }
        }
        return s;
    }

    /**
     * Left-to-right text uses the width already summed from charWidths. Right-to-left measures the
     * whole slice with the paint, truncated to a whole number by the int cast.
     */
    private float measureWidth(char[] chars, int index, int count, float defaultWidth) {
        if (rtl) {
            // Measure the entire width of the line in case of RTL text
            return (int) paint.measureText(chars, index, count);
        } else {
            return defaultWidth;
        }
    }

    public boolean isRtl(boolean rtl) {
        return this.rtl;
    }

    /**
     * A slice chars[start, end) drawn at x on baseline. The fields stay mutable because word
     * merging extends end and width, and justification shifts x.
     */
    class TextLine {
        int start, end;
        float x, width;
        float baseline;
        boolean hasTrailingSpace;

        TextLine(int start, int end, float x, float baseline, float width) {
            this.start = start;
            this.end = end;
            this.x = x;
            this.baseline = baseline;
            this.width = width;
        }

        /**
         * Right-to-left runs are mirrored: the width is measured again and x counts from the right
         * edge. Example: view width 300, x 10 and width 50 draw at 240. onDraw's translation by
         * minus the right padding keeps that padding clear.
         */
        void draw(Canvas canvas) {
            if (rtl) {
                width = paint.measureText(new String(chars, start, end - start));
                canvas.drawText(chars, start, end - start, getWidth() - width - x, baseline, paint);
            } else {
                canvas.drawText(chars, start, end - start, x, baseline, paint);
            }
        }

        String getText2() {
            return (new String(FLStaticTextView.this.chars, start, end - start));
        }

        @Override
        public String toString() {
            return StringFormatter.format("%d-%d,%f,%f,%f,%s%s", start, end, x, baseline, width, hasTrailingSpace ? "#," : "", getText2());
        }
    }

    /**
     * A fixed string such as "-" or the ellipsis; start and end only span the literal and do not
     * index chars. Its draw uses x as given, without mirroring.
     */
    class StringLine extends TextLine {
        final String literal;

        StringLine(String s, float x, float baseline, float width) {
            super(0, s.length(), x, baseline, width);
            literal = s;
        }

        @Override
        void draw(Canvas canvas) {
            canvas.drawText(literal, x, baseline, paint);
        }

        @Override
        String getText2() {
            return literal;
        }

        @Override
        public String toString() {
            return StringFormatter.format("%f,%f,%s", x, baseline, literal);
        }
    }

    public int getLineCount() {
        return lineCount;
    }

    /**
     * The distance between baselines, not the glyph height.
     */
    public float getLineHeight() {
        return lineHeight + leading;
    }

    public int getMaxLines() {
        return maxLines;
    }

    /**
     * Returns lineLimit, the value set from android:minLines.
     */
    public int getMinLines() {
        return lineLimit;
    }

    public Paint getPaint() {
        return paint;
    }

    public CharSequence getText() {
        return text;
    }

    public float getTextSize() {
        return textSizePx;
    }

    @Override
    public void setText(CharSequence text) {
        setTextInternal(text, null);
    }

    /**
     * Equal text returns early so no relayout is requested. Clearing lines and setting layoutDirty
     * makes both measureSize and layoutText redo the layout. When SnackbarHelper.getDirection
     * reports 1, the view switches to right-to-left and drops justification; nothing here sets rtl
     * back to false.
     */
    public void setTextInternal(CharSequence text, String fontWeight) {
        resetLayout();

        if (text == null) {
            text = "";
        }
        if (text.equals(this.text)) {
            return;
        }

        setContentDescription(text);
        this.text = text;
        lines = null;
        layoutDirty = true;

        // request both layout and draw
        invalidate();
        requestLayout();

        if (SnackbarHelper.getDirection(fontWeight) == 1) {
            justify = false;
            rtl = true;
        }
    }

    public void setText(int id) {
        setText(getContext().getString(id));
    }

    @Override
    public void setTextColor(int textColor) {
        // Color does not affect layout, so only a redraw is requested.
        this.textColor = textColor;
        invalidate();
    }

    public void setTextColorResource(int textColorResId) {
        setTextColor(AndroidUtils.getColorById(getContext(), textColorResId));
    }

    /**
     * Zeroing spaceWidth makes layoutText remeasure the cached widths. textSizePx is truncated: 14
     * sp at a density of 2.625 gives 36.75 and is stored as 36.
     */
    public void setTextSize(int unit, int size) {
        resetLayout();
        paint.setTextSize(TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics()));
        spaceWidth = 0;
        textSizePx = (int) paint.getTextSize();
    }

    /**
     * Nothing happens unless the corner, x or y changes. forceLayout flags the view for the next
     * layout pass.
     */
    public void setCorner(Corner corner, int x, int y) {
        resetLayout();

        if (x != cornerX || y != cornerY || corner != this.corner) {
            cornerX = x;
            cornerY = y;
            this.corner = corner;

            lines = null;
            layoutDirty = true;
            forceLayout();
        }
    }

    /**
     * When the text log is enabled, an overlay shows the view bounds, the padded area and the
     * corner box.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw debug information to make it possible to see exact limits of view
        if (textLog.isEnabled()) {
            Paint debug = new Paint();
            debug.setColor(0x25e04020);
            canvas.drawRect(0, 0, getWidth(), getHeight(), debug);
            debug.setColor(0x25f05040);
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), debug);

            debug.setColor(0xff0000ff);
            canvas.drawLine(0, 0, getWidth(), getHeight(), debug);
            canvas.drawLine(0, getHeight(), getWidth(), 0, debug);

            if (cornerX > 0 || cornerY > 0) {
                debug.setColor(0xff8833ee);
                canvas.drawRect(cornerX, 0, getWidth(), cornerY, debug);
            }
        }

        // Lays out with the final size; this returns at once when measureSize already produced
        // this layout.
        layoutText(getWidth(), getHeight());

        paint.setColor(textColor);
        // setup offset
        if (rtl) {
            // Right-to-left runs position themselves from getWidth(), so moving left by the right
            // padding keeps that padding clear.
            canvas.translate(-getPaddingRight(), getPaddingTop());
        } else {
            canvas.translate(getPaddingLeft(), getPaddingTop());
        }

        // Centers the glyphs in rows taller than the font. Example: fontHeight 20 and multiplier
        // 1.5 give lineHeight 30, shifting every line down by 5.
        if (lineSpacingMultiplier != 1f) {
            canvas.translate(0, (lineHeight - fontHeight) / 2);
        }
        // do the actual drawing
        for (TextLine line : lines) {
            line.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Time is measured only while the measure log is enabled.
        if (measureLog.isEnabled()) {
            measureCount += 1;
            long t0 = System.nanoTime();
            measureSize(widthMeasureSpec, heightMeasureSpec);
            measureNanos += System.nanoTime() - t0;
        } else {
            measureSize(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Read by the next layoutText run that passes its cache check, and by onDraw for the vertical
     * centering.
     */
    public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
        this.lineSpacingMultiplier = lineSpacingMultiplier;
    }

    public void setMaxLines(int maxLines) {
        // Zeroing the cached sizes and lines forces the next layoutText call to rebuild.
        measuredHeight = 0;
        measuredWidth = 0;
        lines = null;
        this.maxLines = maxLines;
    }

    public void setMinLines(int lineLimit) {
        this.lineLimit = lineLimit;
    }

    /**
     * Justification is turned off whenever right-to-left is on.
     */
    public void setRtlAlignment(boolean rtl) {
        this.rtl = rtl;
        if (rtl) {
            justify = false;
        }
    }

    /**
     * Zeroing spaceWidth makes layoutText remeasure the space, hyphen and ellipsis widths with the
     * new typeface.
     */
    public void setTypeface(Typeface tf) {
        resetLayout();
        paint.setTypeface(tf);
        spaceWidth = 0;
    }
}
