/*
 * Protocols an SSO configuration can select; ConfigurationDto defaults to SAML.
 */
package com.valdador.sso.authenticator.configuration;

public enum AuthenticationProtocol {
    SAML,
    OAUTH
}
