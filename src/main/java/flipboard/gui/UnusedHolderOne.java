/*
 * Declares an empty final class with no fields or methods.
 */
package flipboard.gui;

public final class UnusedHolderOne {
}
