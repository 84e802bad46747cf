package tracking

import activation.Activatable

/**
 * An item view that tracks what the user sees while it is on screen: it is switched on
 * ([setActive] true) when its page becomes the current one and off when the page leaves.
 */
interface TrackableView : Activatable
