/*
 * Lists the hostable screens; intents store them by ordinal, so reordering changes their meaning.
 */
package com.flipboard.composeBridge

enum class PresenterType {
    Commentary, CustomFeeds, CustomFeedsTuning, ItemFlip, MagazineCreateOrEdit
}
