/*
 * Runtime exception signalling that an SSO solution is not supported.
 */
package com.valdador.sso.authenticator.exception;

import com.valdador.sso.authenticator.configuration.SsoSolution;

public class UnsupportedAuthenticationSolutionException extends RuntimeException {
    public UnsupportedAuthenticationSolutionException(SsoSolution ssoSolution) {
        // Builds the message from the enum constant name, so passing null throws
        // NullPointerException while the exception is being constructed.
        super(String.format("Unsupported %s SSO authentication solution", ssoSolution.name()));
    }
}
