/*
 * Single-method contract through which a fragment component injects into a MagazineInfoDialog.
 */
package flipboard.gui;

public interface MagazineInfoDialog__GeneratedInjector {
    void inject(MagazineInfoDialog magazineInfoDialog);
}
