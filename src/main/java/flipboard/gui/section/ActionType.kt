/*
 * Lists the six actions an ActionButtonSpec can name as its type.
 */
package flipboard.gui.section

enum class ActionType {
    LIKE,
    COMMENT,
    FLIP,
    SHARE,
    EXTERNAL_REPOST,
    MASTODON_BOOST
}
