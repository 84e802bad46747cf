/*
 * Carries one section link decoded with kotlinx.serialization; every property has a default, so
 * absent fields become null or false.
 */
package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/**
 * The property `private` needs backquotes because private is a Kotlin keyword.
 */
@Serializable
class SectionLink(
  val remoteid: String? = null,
  val feedType: String? = null,
  val type: String? = null,
  val service: String? = null,
  val title: String? = null,
  val description: String? = null,
  val image: Image? = null,
  val imageURL: String? = null,
  val `private`: Boolean = false,
  val userID: String? = null,
  val username: String? = null,
  val inReplyToAuthor: Boolean = false,
  val referringText: String? = null,
  val referringTextLoc: List<Int>? = null
)
