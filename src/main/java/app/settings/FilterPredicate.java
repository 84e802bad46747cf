/*
 * Predicate that holds one ItemFilter and answers test by calling
 * PushNotificationsFragment.testPredicate with that filter and the tested object. and, negate and
 * or build combined predicates through the interface's default implementations, with this object as
 * the base.
 */
package app.settings;

import filters.ItemFilter;

import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {
    public final ItemFilter filter;

    public FilterPredicate(ItemFilter filter) {
        this.filter = filter;
    }

    @Override
    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    @Override
    public Predicate negate() {
        return Predicate.super.negate();
    }

    @Override
    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object item) {
        // The filter is fixed at construction, so every call tests against the same ItemFilter.
        return PushNotificationsFragment.testPredicate(this.filter, item);
    }
}
