// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.pwfl.security;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@RequiredArgsConstructor
public class CustomRedirectInfo {

    public static final String DEFAULT_LOCALE_KEY = "default";

    private final CustomRedirectType type;
    private final Map<String, String> values;
}
