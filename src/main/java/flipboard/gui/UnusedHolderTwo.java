/*
 * An empty final class; it declares no fields, methods or constructors.
 */
package flipboard.gui;

public final class UnusedHolderTwo {
}
