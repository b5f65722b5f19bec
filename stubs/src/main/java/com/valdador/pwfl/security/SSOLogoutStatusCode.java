// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.pwfl.security;

public enum SSOLogoutStatusCode {
    SUCCESS("urn:oasis:names:tc:SAML:2.0:status:Success");

    private final String uri;

    SSOLogoutStatusCode(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
