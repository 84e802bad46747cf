/*
 * Single-method contract through which a component injects into an AccountLoginActivity.
 */
package flipboard.activities;

public interface AccountLoginInjector {
    void inject(AccountLoginActivity accountLoginActivity);
}
