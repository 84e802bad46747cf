/*
 * One Retrofit instance is built lazily on first use and shared by three service proxies, which
 * are also created on first access. The instance uses the JSON settings from the companion object.
 * Callers get a proxy and call its suspend functions. Those functions return Response, so HTTP
 * error statuses come back as responses to check rather than as exceptions.
 */
package network

import com.selmemex.ats.model.BloomFilterResponse
import com.selmemex.ats.model.Configuration
import com.selmemex.ats.model.EnvelopeResponse
import com.selmemex.ats.model.Geolocation
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Header
import retrofit2.http.Query

/**
 * Client of one of the ATS services (placement configuration, identity envelopes, deal bloom
 * filters, geolocation), all at [baseUrl]. Answers are decoded with kotlinx serialization.
 */
class ApiClient(private val baseUrl: String) {

    /**
     * Retrofit requires a base URL ending in "/", so "host/ats" becomes "host/ats/". Relative
     * endpoint paths are then resolved under it. Connects time out after 15 seconds and reads
     * after 30.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(
                OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
            )
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }

    private val atsService: AtsService by lazy { retrofit.create(AtsService::class.java) }
    private val bloomFilterService: BloomFilterService by lazy { retrofit.create(BloomFilterService::class.java) }
    /**
     * The JVM name keeps this property's getter from clashing with the public getGeolocationApi().
     */
    @get:JvmName("lazyGeolocationApi")
    private val geolocationApi: GeolocationApi by lazy { retrofit.create(GeolocationApi::class.java) }

    /** The placement configuration and the envelope endpoints. */
    fun service(): AtsService = atsService

    /** The active deals (bloom filters) endpoint. */
    fun getApiService(): BloomFilterService = bloomFilterService

    /** The device geolocation endpoint. */
    fun getGeolocationApi(): GeolocationApi = geolocationApi

    /**
     * Retrofit leaves null query values out of the URL and adds repeated names in parameter order.
     * So in getEnvelope and refreshEnvelope, each "it" stays next to its "iv" only when both of a
     * pair are given or both are null.
     */
    interface AtsService {
        /** Only the headers (Last-Modified) of the placement configuration. */
        @HEAD("ats_on_device_selmemex.json")
        suspend fun headConfiguration(@Header("sdk-version") sdkVersion: String): Response<Void>

        /**
         * With "host/ats/" as base, this fetches "host/ats/ats_on_device_selmemex.json".
         */
        @GET("ats_on_device_selmemex.json")
        suspend fun fetchConfiguration(@Header("sdk-version") sdkVersion: String): Response<Configuration>

        /** A new envelope for the hashed identifiers; each `it` (type) goes with the `iv` (value) after it. */
        @GET("identity/v2/envelope")
        suspend fun getEnvelope(
            @Query("pid") pId: String?,
            @Query("it") sha1Type: Int?,
            @Query("iv") sha1: String?,
            @Query("it") sha256Type: Int?,
            @Query("iv") sha256: String?,
            @Query("it") md5Type: Int?,
            @Query("iv") md5: String?,
            @Query("it") customType: Int?,
            @Query("iv") customId: String?,
            @Query("ct") consentType: Int?,
            @Query("cv") consentValue: String?,
            @Query("gpp_sid") usStateId: Int?,
            @Query("gpp") alake: String?,
            @Query("an") applicationId: String?
        ): Response<EnvelopeResponse>

        /** Refreshes the given envelopes. */
        @GET("identity/v2/envelope/refresh")
        suspend fun refreshEnvelope(
            @Query("pid") pId: String?,
            @Query("it") selmemexTypeId: Int?,
            @Query("iv") selmemexValue: String?,
            @Query("it") facebookTypeId: Int?,
            @Query("iv") facebookValue: String?,
            @Query("ct") consentTypeId: Int?,
            @Query("cv") consentValue: String?,
            @Query("gpp_sid") usStateId: Int?,
            @Query("gpp") alake: String?,
            @Query("an") applicationId: String?
        ): Response<EnvelopeResponse>
    }

    /**
     * Retrofit omits a header whose value is null, so a null apiKey sends the request without
     * "sdk-access-key".
     */
    interface BloomFilterService {
        @GET("bloom-filters")
        suspend fun getActiveBloomFilters(
            @Header("sdk-access-key") apiKey: String?,
            @Header("sdkConfigId") configId: String
        ): Response<List<BloomFilterResponse>>
    }

    interface GeolocationApi {
        /**
         * The leading slash resolves against the host root and drops the base path: "host/geo/"
         * requests "host/".
         */
        @GET("/")
        suspend fun getGeolocation(): Response<Geolocation>
    }

    companion object {
        /**
         * With ignoreUnknownKeys, extra fields in an answer do not make decoding fail. With
         * explicitNulls off, a missing field decodes as null for a nullable property with no
         * default.
         */
        private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    }
}
