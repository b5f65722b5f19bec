// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.pwfl.security;

public enum SSORedirectType {
    POST,
    GET
}
