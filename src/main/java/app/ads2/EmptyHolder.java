/*
 * Declares a final class with no members.
 */
package app.ads2;

public final class EmptyHolder {}
