/*
 * Marker type with no members, used only to tag types.
 */
package feed.cards

interface PackageItemMarker
