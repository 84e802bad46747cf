// A stand-in for Twitter Kit (com.twitter.sdk.android.core), which no registry serves any more.
// It keeps the configuration it is given; sign-in through it always fails (see TwitterAuthClient),
// as for a user signed out of a service that is not there.
package com.twitter.sdk.android.core

import android.content.Context

class TwitterAuthConfig(val consumerKey: String, val consumerSecret: String) {
    companion object {
        const val DEFAULT_AUTH_REQUEST_CODE = 140
    }
}

class TwitterConfig private constructor(val context: Context, val twitterAuthConfig: TwitterAuthConfig?) {
    class Builder(private val context: Context) {
        private var authConfig: TwitterAuthConfig? = null

        fun twitterAuthConfig(authConfig: TwitterAuthConfig): Builder = apply { this.authConfig = authConfig }

        fun build(): TwitterConfig = TwitterConfig(context.applicationContext, authConfig)
    }
}

object Twitter {
    var config: TwitterConfig? = null
        private set

    @JvmStatic
    fun initialize(config: TwitterConfig) {
        this.config = config
    }
}

class TwitterAuthToken(@JvmField val token: String, @JvmField val secret: String)

class TwitterSession(val authToken: TwitterAuthToken, val userId: Long, val userName: String)

class Result<T>(@JvmField val data: T)

open class TwitterException(message: String?) : RuntimeException(message)

class TwitterAuthException(message: String?) : TwitterException(message)

abstract class Callback<T> {
    abstract fun success(result: Result<T>)

    abstract fun failure(exception: TwitterException)
}
