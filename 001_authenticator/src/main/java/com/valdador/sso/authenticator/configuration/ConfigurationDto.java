/*
 * Holds the settings read from the SSO Config JSON file, parsed by Gson in ConfigurationManager
 * and rewritten in BeforeSaveConfigModifierProviderImpl. Field initialisers supply the defaults
 * for keys absent from the JSON, since Gson builds the object through the no-arg constructor
 * before filling in the fields it finds.
 */
package com.valdador.sso.authenticator.configuration;

import com.valdador.sso.authenticator.configuration.saml.KeyStoreConfigDto;
import com.valdador.sso.authenticator.configuration.saml.SamlRequestConfigDto;

/**
 * Configuration Data Transportation Object containing all plugin configuration.
 *
 */
public class ConfigurationDto {

    private boolean active = false;

    private boolean autoLogin = true;

    /**
     * Defaults to UNKNOWN rather than null when the file names no solution.
     */
    private SsoSolution solution = SsoSolution.UNKNOWN;

    private boolean disableSingleLogOut = false;

    private SamlRequestConfigDto samlConfig = new SamlRequestConfigDto();

    /**
     * Non-null by default, but an explicit null in the JSON replaces it, which is why
     * BeforeSaveConfigModifierProviderImpl checks it before use.
     */
    private KeyStoreConfigDto keyStore = new KeyStoreConfigDto();

    public ConfigurationDto() {
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public SsoSolution getSolution() {
        return solution;
    }

    public boolean isDisableSingleLogOut() {
        return disableSingleLogOut;
    }

    public SamlRequestConfigDto getSamlConfig() {
        return samlConfig;
    }

    public KeyStoreConfigDto getKeyStore() {
        return keyStore;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public void setAutoLogin(final boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setSolution(final SsoSolution solution) {
        this.solution = solution;
    }

    public void setDisableSingleLogOut(final boolean disableSingleLogOut) {
        this.disableSingleLogOut = disableSingleLogOut;
    }

    public void setSamlConfig(final SamlRequestConfigDto samlConfig) {
        this.samlConfig = samlConfig;
    }

    public void setKeyStore(final KeyStoreConfigDto keyStore) {
        this.keyStore = keyStore;
    }

}
