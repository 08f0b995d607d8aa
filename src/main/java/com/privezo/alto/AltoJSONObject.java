/*
 * JSONObject with lenient getters that turn a missing, null or wrong-typed value into a default
 * instead of throwing, and with Java serialization through the object's text form.
 */
package com.privezo.alto;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AltoJSONObject extends JSONObject implements Serializable {
    /**
     * Copies by printing and reparsing, so nested objects and arrays are new instances.
     */
    public AltoJSONObject(JSONObject object) throws JSONException {
        super(object.toString());
    }

    public AltoJSONObject(String string) throws JSONException {
        super(string);
    }

    public AltoJSONObject() {

    }

    /**
     * Missing, null and unreadable values all give "", so they can't be told apart from a real
     * empty string.
     */
    public String getStringWithCheck(String attrName) {
        try {
            if (this.isNull(attrName)) return "";
            return this.getString(attrName);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the stored value only when it already is a Number; text such as "5" fails the cast
     * and gives 0, while getDoubleWithCheck would convert it.
     */
    public Number getNumberWithCheck(String attrName) {
        try {
            if (this.isNull(attrName)) return 0;
            return (Number)this.get(attrName);
        } catch (Exception e) {
            return 0;
        }
    }

    public Double getDoubleWithCheck(String attrName) {
        try {
            if (this.isNull(attrName)) return 0.0;
            return this.getDouble(attrName);
        } catch (Exception e) {
            return 0.0;
        }
    }

    public JSONObject getJSONObjectWithCheck(String attrName) {
        try {
            if (this.isNull(attrName)) return null;
            return this.getJSONObject(attrName);
        } catch (Exception e) {
            return null;
        }
    }

    public JSONArray getJSONArrayWithCheck(String attrName) {
        try {
            if (this.isNull(attrName)) return null;
            return this.getJSONArray(attrName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * False as soon as any listed key is missing or null; an empty array gives true, and a null
     * array throws inside the try and gives false.
     */
    public Boolean areValid(String params[]) {
        try {
            for (String param : params) if (isNull(param)) return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * JSONObject is not Serializable, so its entries are written here as the text form.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(toString());
    }

    /**
     * Serialization skips the non-serializable JSONObject superclass and runs its no-arg
     * constructor, so the object starts empty and the entries are copied back one by one;
     * malformed text becomes an InvalidObjectException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            JSONObject object = new JSONObject((String) in.readObject());
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(key, object.get(key));
            }
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
