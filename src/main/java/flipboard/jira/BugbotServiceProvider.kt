/*
 * Builds the tracker's Retrofit service on first access of service, from a copy of the app's
 * shared HTTP client with an added header interceptor. The lazy delegate is synchronized by
 * default, so concurrent first calls share one instance.
 */
package flipboard.jira

import flipboard.service.BaseUrlSettings
import flipboard.service.FlipboardManager
import json.JsonMappers
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Retrofit

class BugbotServiceProvider {

    private val serviceLazy = lazy {
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        // Every request carries the current user and backend host
        builder.interceptors().add(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                return chain.proceed(chain.request().newBuilder().apply {
                    addHeader("Accept", "application/json")
                    // These values are read on each request, so a change of user or base URL after
                    // the service is built still shows in later requests.
                    addHeader("FlUserID", FlipboardManager.instance.currentUser.uid)
                    addHeader("FlBackendHost", BaseUrlSettings.baseUrl)
                }.build())
            }
        })
        val client = builder.build()
        val callAdapterFactory = RxJava3CallAdapterFactory.create()
        Retrofit.Builder()
                .baseUrl("https://tracker.example/rest/api/2/")
                .client(client)
                .addCallAdapterFactory(callAdapterFactory)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(JsonMappers.defaultMapper()))
                .build()
                .create(BugbotService::class.java)
    }

    val service: BugbotService
        get() = serviceLazy.value

    companion object
}
