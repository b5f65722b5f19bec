// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.pwfl.security;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class AuthenticationButton {

    private String name;
    private SSORedirectType redirectType;
    private String url;
    private boolean autoLogin;
    private Map<String, String> postParameters;
    private Map<String, String> styles;
}
