/*
 * Empty final class with no fields or methods; it exists only as a type.
 */
package app.settings;

public final class ModuleMarker {}
