package com.belvovio.ddna.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page the user bookmarked: its label, address and the path of its icon in the cache folder.
 */
public class Bookmark {

    private final String label;
    private final String url;
    private final String icon;

    public Bookmark(String label, String url, String icon) {
        this.label = label;
        this.url = url;
        this.icon = icon;
    }

    public Bookmark(JSONObject json) {
        // A missing icon key gives null, unlike label and url, which optString turns into empty
        // strings.
        this(json.optString("label"), json.optString("url"), json.has("icon") ? json.optString("icon") : null);
    }

    public JSONObject toJson() throws JSONException {
        // putOpt skips a null icon, so the key is absent and the JSON constructor reads it back as
        // null.
        return new JSONObject().put("label", label).put("url", url).putOpt("icon", icon);
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }
}
