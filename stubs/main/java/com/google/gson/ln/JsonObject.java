/*
 * Stand-in for the fusion SDK's relocated Gson JsonObject (outside code): hands on to com.google.code.gson.
 */
package com.google.gson.ln;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class JsonObject {
    private final com.google.gson.JsonObject members;

    public JsonObject(String json) {
        members = JsonParser.parseString(json).getAsJsonObject();
    }

    public JsonElement get(String memberName) {
        return members.get(memberName);
    }
}
