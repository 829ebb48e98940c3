package com.github.catvod.spider;

import java.util.Map;

/** The jar's proxy: answers with what it was given. */
public class Proxy {
    public static Object[] proxy(Map<String, String> params) {
        return new Object[]{206, "text/x-echo", params.get("q") + " " + params.get("X-T"), Map.of("X-Echo", "1")};
    }
}
