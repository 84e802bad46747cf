// A stand-in for the Google Mobile Ads SDK's AdRequest (the SDK is not on the build's class path):
// the targeting of an ad request (custom key/values, content URLs), kept as given.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdRequest {
    protected final Map<String, List<String>> customTargeting;
    protected final String contentUrl;
    protected final List<String> neighboringContentUrls;

    protected AdRequest(Builder<?> builder) {
        customTargeting = Collections.unmodifiableMap(new LinkedHashMap<>(builder.customTargeting));
        contentUrl = builder.contentUrl;
        neighboringContentUrls = Collections.unmodifiableList(new ArrayList<>(builder.neighboringContentUrls));
    }

    public Map<String, List<String>> getCustomTargeting() {
        return customTargeting;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public List<String> getNeighboringContentUrls() {
        return neighboringContentUrls;
    }

    /** Builds a request; subclasses return their own builder type. */
    public static class Builder<T extends Builder<T>> {
        final Map<String, List<String>> customTargeting = new LinkedHashMap<>();
        String contentUrl;
        final List<String> neighboringContentUrls = new ArrayList<>();

        /** The custom key/values gathered so far, for subclasses that add to them. */
        protected Map<String, List<String>> targeting() {
            return customTargeting;
        }

        @SuppressWarnings("unchecked")
        protected T self() {
            return (T) this;
        }

        public T setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return self();
        }

        public T setNeighboringContentUrls(List<String> urls) {
            neighboringContentUrls.clear();
            if (urls != null) {
                neighboringContentUrls.addAll(urls);
            }
            return self();
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
