// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.pwfl.security;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Getter
@RequiredArgsConstructor
public class AuthenticationResult {

    private final boolean authenticated;
    private final String userName;
    @Setter
    private Map<String, List<String>> attributes;
}
