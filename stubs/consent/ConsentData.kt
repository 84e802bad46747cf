// A stand-in for the Sourcepoint consent library's stored consent of the campaigns (no registry serves
// the library): the stand-in keeps it as SPConsents.
package consent

import com.sourcepoint.cmplibrary.model.exposed.SPConsents

typealias ConsentData = SPConsents
