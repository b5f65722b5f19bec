/*
 * Holds one configured extra verifier: the two value providers whose results are compared, and
 * whether case is ignored. The factory reads it through the getters and turns each instance into
 * one runtime verifier.
 */
package com.valdador.sso.authenticator.configuration.extraverifiers;

public class ConfigurationExtraAuthVerifier {

    ConfigurationExtraAuthVerifierValueProvider firstVerifierValueProvider;
    ConfigurationExtraAuthVerifierValueProvider secondVerifierValueProvider;
    /**
     * Defaults to false, so values are compared case-sensitively unless this is set; the factory
     * passes it unchanged to the ExtraAuthVerifier constructor.
     */
    private boolean ignoreCase;

    public ConfigurationExtraAuthVerifierValueProvider getFirstVerifierValueProvider() {
        return firstVerifierValueProvider;
    }

    public ConfigurationExtraAuthVerifierValueProvider getSecondVerifierValueProvider() {
        return secondVerifierValueProvider;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public void setFirstVerifierValueProvider(ConfigurationExtraAuthVerifierValueProvider firstVerifierValueProvider) {
        this.firstVerifierValueProvider = firstVerifierValueProvider;
    }

    public void setSecondVerifierValueProvider(ConfigurationExtraAuthVerifierValueProvider secondVerifierValueProvider) {
        this.secondVerifierValueProvider = secondVerifierValueProvider;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }
}
