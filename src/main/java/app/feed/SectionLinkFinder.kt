/*
 * Each lookup returns the first link whose isAuthor or isMagazine flag is set, or null for an
 * empty or unmatched list.
 */
package app.feed

import com.flipboard.data.models.ValidSectionLink

fun List<ValidSectionLink>.authorSectionLink() = find { it.isAuthor }

fun List<ValidSectionLink>.magazineSectionLink() = find { it.isMagazine }

fun List<ValidSectionLink>.findAuthorSectionLink() = authorSectionLink()
fun List<ValidSectionLink>.findMagazineSectionLink() = magazineSectionLink()
/**
 * JvmName keeps the plain function from clashing on the JVM with the same-named extension above.
 */
@JvmName("findAuthorSectionLinkIn") fun findAuthorSectionLink(links: List<ValidSectionLink>): ValidSectionLink? = links.authorSectionLink()
@JvmName("findMagazineSectionLinkIn") fun findMagazineSectionLink(links: List<ValidSectionLink>): ValidSectionLink? = links.magazineSectionLink()
