package model

import consent.ConsentType

/** One consent campaign of the consent configuration: the law it is run for. */
data class ConsentEntry(val type: ConsentType)
