// A stand-in for the Google Mobile Ads SDK's AdManagerAdRequest (the SDK is not on the build's
// class path): an Ad Manager request with its custom targeting and publisher-provided id, kept as
// given.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;

public final class AdManagerAdRequest extends AdRequest {
    private final String publisherProvidedId;

    private AdManagerAdRequest(Builder builder) {
        super(builder);
        publisherProvidedId = builder.publisherProvidedId;
    }

    public String getPublisherProvidedId() {
        return publisherProvidedId;
    }

    public static final class Builder extends AdRequest.Builder<Builder> {
        private String publisherProvidedId;

        public Builder addCustomTargeting(String key, String value) {
            customTargetingOf(key).add(value);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargetingOf(key).addAll(values);
            return this;
        }

        public Builder setPublisherProvidedId(String publisherProvidedId) {
            this.publisherProvidedId = publisherProvidedId;
            return this;
        }

        private List<String> customTargetingOf(String key) {
            List<String> values = targeting().get(key);
            if (values == null) {
                values = new ArrayList<>();
                targeting().put(key, values);
            }
            return values;
        }

        @Override
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
