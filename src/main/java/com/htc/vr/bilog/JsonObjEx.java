package com.htc.vr.bilog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extension of JSONObject that provides enable add data directly to structured
 * field.<br>
 */
public class JsonObjEx extends JSONObject implements JsonUtil.JsonEx {
    private final static String TAG = "[VrBi 272][JSON]";

    /**
     * Copies only the top-level entries of data. putOpt skips null values, and a null data gives
     * an empty object.
     */
    protected JsonObjEx(JSONObject data) throws JSONException {
        this();
        if (data != null) {
            Iterator<String> iter = data.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                putOpt(key, data.opt(key));
            }
        }
    }

    protected JsonObjEx() {
        super();
    }

    /**
     * Create child object under this object. Possible existing field will be
     * replaced.
     * 
     * @return Created JSONObject
     * @see JSONObject.put(String, Object)
     */
    public JsonObjEx createJsonObject(String field) {
        // The child is attached before it is returned, so fields later added to it show up in this
        // object. If put fails, the child is still returned but stays detached, and whatever is
        // added to it is lost without an error.
        JsonObjEx childObj = new JsonObjEx();
        try {
            // Attach to ancestor first, fill content later.
            put(field, childObj);
        } catch (JSONException e) {
            // Only happens if field name is null
            DebugLog.e(TAG, "Unexcepted JSON exception in field: \"" + field + "\"", e);
        }
        return childObj;
    }

    /**
     * Create child array under this object. Possible existing field will be
     * replaced.
     * 
     * @return Created JSONArray
     * @see JSONObject.put(String, Object)
     */
    public JsonArrEx createJsonArray(String field) {
        // Same attach-then-fill order as createJsonObject. On failure the returned array is
        // detached from this object.
        JsonArrEx childArray = new JsonArrEx();
        try {
            // Attach to ancestor first, fill content later.
            put(field, childArray);
        } catch (JSONException e) {
            // Only happens if field name is null
            DebugLog.e(TAG, "Unexcepted JSON exception in field: \"" + field + "\"", e);
        }
        return childArray;
    }

    /**
     * Add data to this object.
     * 
     * @param field Field name
     * @param value Data value
     * @return This object
     */
    public JsonObjEx addData(String field, int value) throws DataConflictException {
        // An existing field with the same name is replaced. Any JSONException from put, such as
        // for a null field name, is rethrown as DataConflictException.
        try {
            put(field, value);
        } catch (JSONException e) {
            throw new DataConflictException(e);
        }
        return this;
    }

    /**
     * Add data to this object.
     * 
     * @param field Field name
     * @param value Data value
     * @return This object
     */
    public JsonObjEx addData(String field, long value) throws DataConflictException {
        try {
            put(field, value);
        } catch (JSONException e) {
            throw new DataConflictException(e);
        }
        return this;
    }

    /**
     * Add data to this object.
     * 
     * @param field Field name
     * @param value Data value
     * @return This object
     */
    public JsonObjEx addData(String field, boolean value) throws DataConflictException {
        try {
            put(field, value);
        } catch (JSONException e) {
            throw new DataConflictException(e);
        }
        return this;
    }

    /**
     * Add data to this object.
     * 
     * @param field Field name
     * @param value Data value
     * @return This object
     */
    public JsonObjEx addData(String field, double value) throws DataConflictException {
        // org.json rejects NaN and infinite doubles with JSONException, so those values surface
        // here as DataConflictException.
        try {
            put(field, value);
        } catch (JSONException e) {
            throw new DataConflictException(e);
        }
        return this;
    }

    /**
     * Add data to this object. This method is not recommended.
     * 
     * @param field Field name
     * @param value Data value
     * @return This object
     */
    @Deprecated
    public JsonObjEx addData(String field, Object value) throws DataConflictException {
        try {
            put(field, value);
        } catch (JSONException e) {
            throw new DataConflictException(e);
        }
        return this;
    }

    /**
     * Prepare array for addition. This method will create a new JSONArray
     * (or reuse an existing one), attach it to this object with specific
     * field name, and create a JSONObjEx in that array. <br>
     * If the same field already exists but not a JSONArray,
     * DataConflictException will be thrown.
     * 
     * @param field Field name
     * @return Created JSONObjEx of the array
     */
    public JsonObjEx addArrayElement(String field) throws DataConflictException {
        // Create array
        JsonArrEx array;
        if (has(field)) {
            // isNull treats JSONObject.NULL as null, so a field holding NULL is reported with type
            // "null".
            Object origin = isNull(field) ? null : opt(field);
            // Only a JsonArrEx is reused. A plain JSONArray stored under the same field is a
            // conflict, not an array to append to.
            if (origin instanceof JsonArrEx) {
                array = JsonArrEx.class.cast(origin);
            } else {
                throw new DataConflictException("Field \"" + field + "\" existed already with type: "
                        + (origin != null ? origin.getClass().getSimpleName() : "null"));
            }
        } else {
            array = createJsonArray(field);
        }

        // Each call appends one new element object, so repeated calls with the same field grow a
        // single shared array.
        return array.createJsonObject();
    }
}
