package com.htc.vr.bilog;

/**
 * Types shared by the extended JSON classes.
 */
public class JsonUtil {

    /**
     * Marks the JSON types (JsonObjEx, JsonArrEx) whose children are created
     * attached to them.
     */
    public interface JsonEx {
    }
}
