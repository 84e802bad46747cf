/*
 * Picks the caption placeholder: the image-text hint for social previews, otherwise a
 * post-on-service string naming the target service, otherwise null.
 */
package app.compose.singletons

import flipboard.core.R

internal class CaptionPlaceholderProvider(
    private val isSocialPreview: Boolean,
    private val presenter: ItemFlipPresenter
) : Function0<String?> {
    /**
     * isSocialPreview is checked first, so it takes precedence even when the target service
     * differs.
     */
    override fun invoke() = if (isSocialPreview)
        presenter.activity.getString(R.string.flip_compose_caption_placeholder_with_image_text)
    else if (presenter.composeViewModel.targetServiceId != "flipboard")
        presenter.activity.getString(R.string.social_action_post_on_service_format, presenter.composeViewModel.getTargetServiceName())
    else
        null
}
