package selredex

import flipboard.model.Image

/** One byline of a magazine cover: a contributor's name and avatar. */
data class SectionContributor(val name: String, val image: Image?)
