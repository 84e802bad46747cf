package flipboard.model;

import base.BaseModel;

/**
 * The metric values an ad (or an ad's video) gives to report interactions: each field is the
 * value sent with that event (see AdMetricsTracker.logAdMetric...), null when not reported.
 */
public class AdMetricValues extends BaseModel {
    public String display;
    public String viewed;
    public String tap_to_expand;
    public String collapse;
    public String playback_duration;
    public String pause;
    public String resume;
    public String rewind;
    public String loops;
    public String like;
    public String comment;
    public String share;
    public String flip;
    public String follow;
    public String unfollow;
    public String ad_unsafe_position;
    public String start;
    public String first_quartile;
    public String midpoint;
    public String third_quartile;
    public String completed;

    public String getDisplay() {
        return display;
    }

    public String getViewed() {
        return viewed;
    }

    public String getTap_to_expand() {
        return tap_to_expand;
    }

    public String getCollapse() {
        return collapse;
    }

    public String getPlayback_duration() {
        return playback_duration;
    }

    public String getResume() {
        return resume;
    }

    public String getComment() {
        return comment;
    }

    public String getShare() {
        return share;
    }

    /** The metric of a playback quartile: 0 start, 1 first quartile, 2 midpoint, 3 third quartile, 4 complete. */
    public String getImpressionForPosition(int quartile) {
        switch (quartile) {
            case 0:
                return start;
            case 1:
                return first_quartile;
            case 2:
                return midpoint;
            case 3:
                return third_quartile;
            case 4:
                return completed;
            default:
                return null;
        }
    }
}
