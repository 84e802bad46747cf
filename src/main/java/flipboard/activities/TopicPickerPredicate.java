/*
 * Predicate that holds a UnaryFunction and passes every test, with that function and the tested
 * value, to TopicPickerActivity.EditorialBoardsConsumer.testPredicate.
 */
package flipboard.activities;

import functions.UnaryFunction;

import java.util.function.Predicate;

public final class TopicPickerPredicate implements Predicate {

    public final UnaryFunction condition;

    public TopicPickerPredicate(UnaryFunction condition) {
        this.condition = condition;
    }

    @Override
    public final boolean test(Object param) {
        return TopicPickerActivity.EditorialBoardsConsumer.testPredicate(condition, param);
    }
}
