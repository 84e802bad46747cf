/*
 * Marker type for list items; adds nothing beyond Selectable2's contract.
 */
package feed.cards

interface ItemMarker : Selectable2
