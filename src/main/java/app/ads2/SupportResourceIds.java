/*
 * Gathers one drawable, one layout and four string resource ids in a public static array.
 */
package app.ads2;

import flipboard.core.R;

public class SupportResourceIds {
    public static int[] resourceIds = {
            R.drawable.search_result_fl_icon,
            R.layout.confirm_email_view,
            R.string.hs__csat_additonal_feedback_message,
            R.string.hs__csat_dislike_message,
            R.string.hs__csat_like_message,
            R.string.hs__csat_message
    };
}
