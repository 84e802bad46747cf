/*
 * Empty final class with no members, fields or behavior.
 */
package flipboard.activities;

public final class PlaceholderActivity {
}
