/*
 * Predicate that holds a UnaryFunction and passes every test, with that function and the tested
 * value, to RecommendedFollowActivity.testPredicate.
 */
package flipboard.activities;

import functions.UnaryFunction;

import java.util.function.Predicate;

public final class RecommendedFollowPredicate implements Predicate {
    public final UnaryFunction condition;

    public RecommendedFollowPredicate(UnaryFunction condition) {
        this.condition = condition;
    }

    @Override
    public final boolean test(Object param) {
        return RecommendedFollowActivity.testPredicate(condition, param);
    }
}
