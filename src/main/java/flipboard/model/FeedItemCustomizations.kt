/*
 * Bundles optional title, text, render hints and franchise hints for a feed item;
 * storyboardArrowHintDisabled defaults to false.
 */
package flipboard.model

import base.BaseModel

class FeedItemCustomizations(val title: String?, val text: String?, val itemRenderHints: CustomizationsRenderHints?, val storyboardArrowHintDisabled: Boolean = false, val franchise: FeedItemRenderHints?) : BaseModel()
