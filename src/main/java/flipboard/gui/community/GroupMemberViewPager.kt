/*
 * A ViewPager whose swiping can be turned off: while disableSwipe is set, it neither intercepts
 * touches from its children nor handles them itself, so drag gestures do not change pages.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class GroupMemberViewPager : ViewPager {
    var disableSwipe = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent?) =
            if (disableSwipe) false else super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?) =
            if (disableSwipe) false else super.onTouchEvent(ev)
}
