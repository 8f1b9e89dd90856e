package com.belvovio.ddna.model;

import com.belvovio.ddna.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One recorded operation (a signature, a verification, a login, a PIN change...): its type, what it
 * was done on (a file name or a host) and when.
 */
public class HistoryElement {

    private final Constants.Type type;
    private final String name;
    private final Date date;

    public HistoryElement(Constants.Type type, String name, Date date) {
        this.type = type;
        this.name = name;
        this.date = date;
    }

    public HistoryElement(JSONObject json) throws JSONException {
        // type and date are required, and an unknown type name throws in valueOf. A missing name
        // reads as an empty string.
        this(Constants.Type.valueOf(json.getString("type")), json.optString("name"), new Date(json.getLong("date")));
    }

    public JSONObject toJson() throws JSONException {
        // The type is stored by its enum name, so renaming a constant breaks reading old entries.
        // The date is stored as epoch milliseconds.
        return new JSONObject().put("type", type.name()).put("name", name).put("date", date.getTime());
    }

    public Constants.Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }
}
