/*
 * Single-method contract through which a component injects into a TopicPickerActivity.
 */
package flipboard.activities;

public interface TopicPickerInjector {
    void inject(TopicPickerActivity topicPickerActivity);
}
