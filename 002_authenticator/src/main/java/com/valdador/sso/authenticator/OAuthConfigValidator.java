/*
 * Checks an OAuth configuration before it is used and throws SsoConfigurationMissingException at
 * the first problem found. Problems are a null config, a blank required field, or a scope string
 * that lacks the openid or offline_access token. Both scope checks split the string on whitespace
 * and compare each token ignoring case.
 */
package com.valdador.sso.authenticator;

import com.valdador.sso.authenticator.configuration.oauth.OAuthConfigDto;
import com.valdador.sso.authenticator.exception.SsoConfigurationMissingException;

import org.apache.commons.lang3.StringUtils;

final class OAuthConfigValidator {

    private OAuthConfigValidator() {
    }

    static void validate(OAuthConfigDto config) {
        if (config == null) {
            throw new SsoConfigurationMissingException("OAuth configuration is missing");
        }
        // Fields are checked in this order, so the message names only the first blank one; for
        // example, a blank clientId hides a blank issuer.
        validateRequired(config.getClientId(), "clientId");
        validateRequired(config.getClientSecret(), "clientSecret");
        validateRequired(config.getIssuer(), "issuer");
        validateRequired(config.getRedirectUri(), "redirectUri");
        validateRequired(config.getUsernameClaim(), "usernameClaim");
        if (!scopeContainsOpenId(config.getScope())) {
            throw new SsoConfigurationMissingException("OAuth scope must include 'openid'");
        }
        // Reached only when openid is present, so a scope of 'openid profile' fails here.
        if (!scopeContainsOfflineAccess(config.getScope())) {
            throw new SsoConfigurationMissingException("OAuth scope must include 'offline_access' to support token refresh");
        }
    }

    private static void validateRequired(String value, String fieldName) {
        if (StringUtils.isBlank(value)) {
            throw new SsoConfigurationMissingException("OAuth configuration field '" + fieldName + "' is required");
        }
    }

    private static boolean scopeContainsOpenId(String scope) {
        if (StringUtils.isBlank(scope)) {
            return false;
        }
        // Trimming first keeps a leading space from producing an empty first token; for example, '
        // OpenID  email' splits to 'OpenID' and 'email', and the first one matches.
        for (String part : scope.trim().split("\\s+")) {
            if ("openid".equalsIgnoreCase(part)) {
                return true;
            }
        }
        return false;
    }

    private static boolean scopeContainsOfflineAccess(String scope) {
        if (StringUtils.isBlank(scope)) {
            return false;
        }
        for (String part : scope.trim().split("\\s+")) {
            if ("offline_access".equalsIgnoreCase(part)) {
                return true;
            }
        }
        return false;
    }
}
