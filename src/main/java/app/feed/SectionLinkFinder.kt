package app.feed

import com.flipboard.data.models.ValidSectionLink

fun List<ValidSectionLink>.authorSectionLink() = find { it.isAuthor }

fun List<ValidSectionLink>.magazineSectionLink() = find { it.isMagazine }
