/*
 * Describes one side of a verifier comparison as a provider kind plus a single string parameter,
 * which the factory reads to build the runtime provider.
 */
package com.valdador.sso.authenticator.configuration.extraverifiers;

public class ConfigurationExtraAuthVerifierValueProvider {
    ConfigurationExtraAuthVerifierValueProviderType type;
    /**
     * Handed unchanged to whichever runtime provider the factory picks for the type; its meaning
     * depends on that type.
     */
    String param;

    public ConfigurationExtraAuthVerifierValueProviderType getType() {
        return type;
    }

    public String getParam() {
        return param;
    }

    public void setType(ConfigurationExtraAuthVerifierValueProviderType type) {
        this.type = type;
    }

    public void setParam(String param) {
        this.param = param;
    }
}
