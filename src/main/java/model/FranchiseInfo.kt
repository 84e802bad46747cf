package model

import app.privacy.SpGppConfig

/** The consent configuration: its campaigns and the GPP options sent with them. */
class FranchiseInfo(
    val consents: List<ConsentEntry> = emptyList(),
    val gppConfig: SpGppConfig? = null,
)
