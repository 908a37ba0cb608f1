package com.htc.vr.bilog;

import org.json.JSONArray;

/**
 * Extension of JSONArray whose elements are created attached to it.
 */
public class JsonArrEx extends JSONArray implements JsonUtil.JsonEx {

    protected JsonArrEx() {
        super();
    }

    /**
     * Append a new JsonObjEx to this array.
     *
     * @return The appended object, to be filled after it is attached
     */
    public JsonObjEx createJsonObject() {
        JsonObjEx childObj = new JsonObjEx();
        put(childObj);
        return childObj;
    }
}
