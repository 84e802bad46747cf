/*
 * Holds two nullable strings, localId and locale, and converts them to and from org.json through
 * the JsonModel read and write methods under the same two keys. equals and hashCode both cover
 * exactly these two fields and treat null safely, so they stay consistent with each other.
 */
package locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import json.JsonFields;
import model.JsonModel;

public class LocaleSettings implements JsonModel {
    private String localId;

    private String locale;

    @Override
    public void readJson(JSONObject json) {
        // Both fields are assigned on every call, so a key missing from the JSON resets that field
        // to null instead of keeping an earlier value.
        setLocalId(json.optString("localId", null));
        setLocale(json.optString("locale", null));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LocaleSettings that = (LocaleSettings) o;

        if (localId != null ? !localId.equals(that.localId) : that.localId != null) {
            return false;
        }
        return locale != null ? locale.equals(that.locale) : that.locale == null;

    }

    @Override
    public int hashCode() {
        // Null fields count as 0, so an instance with both fields null hashes to 0, matching the
        // equality of two such empty instances.
        int result = localId != null ? localId.hashCode() : 0;
        result = 31 * result + (locale != null ? locale.hashCode() : 0);
        return result;
    }

    @Override
    public void writeJson(JSONStringer stringer) throws JSONException {
        JsonFields.write(stringer, "localId", getLocalId());
        JsonFields.write(stringer, "locale", getLocale());
    }

    public String getLocalId() {
        return localId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
