/*
 * Names the SSO solutions a configuration can select; every constant counts as SAML.
 */
package com.valdador.sso.authenticator.configuration;

public enum SsoSolution {
    UNKNOWN,
    Azure,
    WAC,
    SAP,
    Adeo,
    SIMS;

    public boolean isSamlSolution() {
        return true;
    }

}
