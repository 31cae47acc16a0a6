/*
 * Stand-in for the fusion SDK's relocated Gson (outside code): hands on to com.google.code.gson.
 */
package com.google.gson.ln;

public class Gson {
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public String toJson(Object src) {
        return gson.toJson(src);
    }
}
