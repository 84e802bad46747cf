package flipboard.model

import base.BaseModel

/**
 * An image or text laid over a page of a (multi-page) item: on which page, where (alignment and
 * insets, in dp) and how the text looks.
 */
class OverlayCustomizations(
    val targetMultipageIndex: Int = 0,
    val image: Image? = null,
    val text: String? = null,
    val clickOutURL: String? = null,
    val fontWeight: String? = null,
    val fontType: String? = null,
    val fontSize: Float = 16f,
    val lineHeightMultiple: Float = 1f,
    val verticalAlignment: String? = null,
    val horizontalAlignment: String? = null,
    val topInset: Float = 0f,
    val bottomInset: Float = 0f,
    val leftInset: Float = 0f,
    val rightInset: Float = 0f,
    val imageMaxWidth: Float = 0f,
    val imageMaxHeight: Float = 0f,
) : BaseModel()
