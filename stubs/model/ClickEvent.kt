// A stand-in for the Sourcepoint consent library's page to load in a consent view (no registry serves
// the library).
package model

data class ClickEvent(val url: String)
