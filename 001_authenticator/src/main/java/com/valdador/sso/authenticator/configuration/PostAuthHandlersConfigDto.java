/*
 * Holds the settings parsed from the Post auth handlers JSON file by PostAuthHandlersManager. No
 * field has an initialiser, so any key absent from the JSON leaves its field null, and code
 * reading this object must allow for null from every getter, the verifier list included.
 */
package com.valdador.sso.authenticator.configuration;

import com.valdador.sso.authenticator.configuration.extraverifiers.ConfigurationExtraAuthVerifier;
import com.valdador.sso.authenticator.configuration.redirections.ConfigCustomRedirect;

import java.util.List;

public class PostAuthHandlersConfigDto {

    private String createUserFromDataSourceId;

    /**
     * Kept as one string exactly as written in the file; this class does no splitting or checking.
     */
    private String defaultGroupNames;

    /**
     * Filled in JSON array order; null rather than empty when the key is missing.
     */
    private List<ConfigurationExtraAuthVerifier> extraAuthVerifiers;

    /**
     * The three redirect fields share ConfigCustomRedirect, and each may be set or left null
     * independently of the others.
     */
    private ConfigCustomRedirect manualLogOutRedirect;

    private ConfigCustomRedirect automaticLogOutRedirect;

    private ConfigCustomRedirect authenticationFailedRedirect;

    public String getCreateUserFromDataSourceId() {
        return createUserFromDataSourceId;
    }

    public String getDefaultGroupNames() {
        return defaultGroupNames;
    }

    public List<ConfigurationExtraAuthVerifier> getExtraAuthVerifiers() {
        return extraAuthVerifiers;
    }

    public ConfigCustomRedirect getManualLogOutRedirect() {
        return manualLogOutRedirect;
    }

    public ConfigCustomRedirect getAutomaticLogOutRedirect() {
        return automaticLogOutRedirect;
    }

    public ConfigCustomRedirect getAuthenticationFailedRedirect() {
        return authenticationFailedRedirect;
    }

    public void setCreateUserFromDataSourceId(final String createUserFromDataSourceId) {
        this.createUserFromDataSourceId = createUserFromDataSourceId;
    }

    public void setDefaultGroupNames(final String defaultGroupNames) {
        this.defaultGroupNames = defaultGroupNames;
    }

    public void setExtraAuthVerifiers(final List<ConfigurationExtraAuthVerifier> extraAuthVerifiers) {
        this.extraAuthVerifiers = extraAuthVerifiers;
    }

    public void setManualLogOutRedirect(final ConfigCustomRedirect manualLogOutRedirect) {
        this.manualLogOutRedirect = manualLogOutRedirect;
    }

    public void setAutomaticLogOutRedirect(final ConfigCustomRedirect automaticLogOutRedirect) {
        this.automaticLogOutRedirect = automaticLogOutRedirect;
    }

    public void setAuthenticationFailedRedirect(final ConfigCustomRedirect authenticationFailedRedirect) {
        this.authenticationFailedRedirect = authenticationFailedRedirect;
    }
}
