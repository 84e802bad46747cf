/*
 * The component that lives as long as an activity across configuration changes; it builds the
 * activity components.
 */
package app.di;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;

/**
 * Hilt's ActivityComponentManager reaches this component through the two overrides below, which
 * only forward to the abstract getters.
 */
public abstract class AppActivityRetainedComponent implements ActivityRetainedComponent, dagger.hilt.internal.GeneratedComponent,
        ActivityComponentManager.ActivityComponentBuilderEntryPoint,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {

    /**
     * Builds activity components as children of this retained component.
     */
    public abstract ActivityComponentBuilder getActivityBuilder();

    public abstract ActivityRetainedLifecycle getActivityScope();

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
        return getActivityBuilder();
    }

    /**
     * Returns the retained scope's lifecycle, which lasts through configuration-change recreation
     * of the activity; forwards getActivityScope.
     */
    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
        return getActivityScope();
    }
}
