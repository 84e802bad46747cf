/*
 * OkHttp interceptor that passes each request through unchanged and rewrites the response's
 * Cache-Control header to public with a long max-age, replacing any value the server sent.
 */
package app.ads2;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class CacheControlInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // Multiplies out to 30,758,400 seconds; the product is computed in int and then widened to
        // long.
        final long maxStale = 60 * 60 * 24 * 356;
        Request request = chain.request();
        return chain.proceed(request.newBuilder().build())
                .newBuilder()
                .header("Cache-Control", "public,max-age=" + maxStale)
                .build();
    }
}
