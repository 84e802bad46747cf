// A stand-in for the Sourcepoint consent library's lazy factory (no registry serves the library).
package com.sourcepoint.cmplibrary.creation.delegate

import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.UnregulatedConsentLib
import com.sourcepoint.cmplibrary.creation.SpCmpBuilder

fun spConsentLibLazy(block: SpCmpBuilder.() -> Unit): Lazy<SpConsentLib> = lazy {
    val builder = SpCmpBuilder().apply(block)
    UnregulatedConsentLib(builder.activity, builder.spConfig, builder.spClient)
}
