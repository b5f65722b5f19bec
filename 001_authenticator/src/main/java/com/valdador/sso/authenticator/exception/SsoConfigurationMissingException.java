/*
 * Runtime exception for absent SSO configuration, with a default message or a caller-supplied one.
 */
package com.valdador.sso.authenticator.exception;

public class SsoConfigurationMissingException extends RuntimeException {
    /**
     * Gives a fixed message when the caller has no detail to add.
     */
    public SsoConfigurationMissingException() {
        super("SSO configuration is missing");
    }

    public SsoConfigurationMissingException(String message) {
        super(message);
    }
}
