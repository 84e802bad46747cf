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
        builder.L().add(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                return chain.proceed(chain.request().newBuilder().apply {
                    a("Accept", "application/json")
                    a("FlUserID", FlipboardManager.instance.currentUser.uid)
                    a("FlBackendHost", BaseUrlSettings.getBaseUrl())
                }.build())
            }
        })
        val client = builder.build()
        val callAdapterFactory = RxJava3CallAdapterFactory.d()
        Retrofit.Builder()
                .baseUrl("https://tracker.example/rest/api/2/")
                .client(client)
                .addCallAdapterFactory(callAdapterFactory)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.g(JsonMappers.defaultMapper()))
                .build()
                .create(BugbotService::class.java)
    }

    val service: BugbotService
        get() = serviceLazy.value

    companion object
}
