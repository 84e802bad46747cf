/*
 * Single-method contract through which a component injects into a SectionActivity.
 */
package flipboard.activities;

public interface SectionInjector {
    void inject(SectionActivity sectionActivity);
}
