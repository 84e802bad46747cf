package app.ads2;

import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.RequestInterceptor;

public class CacheControlInterceptor implements RequestInterceptor {
    @Override
    public HttpResponse intercept(Chain chain) {
        final long maxStale = 60 * 60 * 24 * 356;
        HttpRequest request = chain.request();
        return chain.proceed(request.newBuilder().build())
                .newBuilder()
                .header("Cache-Control", "public,max-age=" + maxStale * 1000)
                .build();
    }
}
