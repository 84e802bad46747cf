/*
 * Constant names are lowercase, so valueOf matches only lowercase text.
 */
package app.feed

enum class ServiceType {
    activity, bluesky, flan, flipboard, mastodon, pixelfed, twitter, youtube
}
