/*
 * Unchecked exception that OAuthClient throws when a call to the OAuth provider fails or is
 * refused.
 */
package com.valdador.sso.authenticator.exception;

public class OAuthAuthenticationException extends RuntimeException {
    public OAuthAuthenticationException(String message) {
        super(message);
    }

    public OAuthAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
