// A stand-in for the Sourcepoint consent library's native message (no registry serves the library).
package com.sourcepoint.cmplibrary.core.nativemessage

class MessageStructure(val messageId: Int = 0)
