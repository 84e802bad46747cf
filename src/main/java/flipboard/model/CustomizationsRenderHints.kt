/*
 * Carries optional rendering hints for a customized item, covering size, numbering, style, silent
 * autoplay, page span, overlays, gallery layout and text, and click-out buttons.
 */
package flipboard.model

import base.BaseModel
import json.JsonName

class CustomizationsRenderHints(val size: Size?, val numbered: Boolean = false, val style: String?, val autoplayWithoutSound: Boolean = true, val multipageSpan: Int, var overlays: List<OverlayCustomizations>?, val galleryLayoutBoxIndex: Int, val galleryTitle: String?, val galleryId: String?, var galleryLayout: List<GalleryCustomizations>?, val galleryDescription: String?, val galleryClickOutButtonText: String?, val galleryClickOutButtonURL: String?, val clickOutButtonText: String?, val clickOutButtonURL: String?, val prefersNeutralBackgroundColor: Boolean = false) : BaseModel() {
    /**
     * The JsonName annotations map each size to its lowercase serialized name.
     */
    enum class Size {
        @JsonName("small")
        Small,

        @JsonName("medium")
        Medium,

        @JsonName("large")
        Large
    }

    companion object {
        /**
         * A known value that the style field can be compared against.
         */
        const val STYLE_INTRO = "intro"
    }
}
