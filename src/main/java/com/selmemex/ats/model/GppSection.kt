package com.selmemex.ats.model

/** The GPP sections of the US privacy laws, with their GPP section ids. */
enum class GppSection(val id: Int) {
    US_NAT(7),
    US_CA(8),
    US_VA(9),
    US_CO(10),
    US_UT(11),
    US_CT(12)
}
