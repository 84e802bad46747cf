/*
 * Single-method contract through which a component injects into a RecommendedFollowActivity.
 */
package flipboard.activities;

public interface RecommendedFollowInjector {
    void inject(RecommendedFollowActivity recommendedFollowActivity);
}
