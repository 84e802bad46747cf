/*
 * Static factory that builds a new TopicPickerActivity.TopicPickerViewModel around the given
 * BranchProvider on every call.
 */
package flipboard.activities;

import com.flipboard.branch.BranchProvider;

import factories.ContextSource;

public final class TopicPickerFactory implements ContextSource {
    public static TopicPickerActivity.TopicPickerViewModel create(BranchProvider branchSession) {
        return new TopicPickerActivity.TopicPickerViewModel(branchSession);
    }
}
