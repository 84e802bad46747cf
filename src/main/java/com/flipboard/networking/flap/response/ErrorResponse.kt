/*
 * Serializable class with no properties, so an instance carries no data of its own.
 */
package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

@Serializable
class ErrorResponse
