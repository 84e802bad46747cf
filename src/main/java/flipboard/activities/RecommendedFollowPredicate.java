/*
 * Predicate that holds a one-argument function and passes every test to that function.
 */
package flipboard.activities;

import kotlin.jvm.functions.Function1;

import java.util.function.Predicate;

public final class RecommendedFollowPredicate implements Predicate {
    public final Function1<Object, Boolean> condition;

    public RecommendedFollowPredicate(Function1<Object, Boolean> condition) {
        this.condition = condition;
    }

    @Override
    public final boolean test(Object param) {
        return condition.invoke(param);
    }
}
