/*
 * Post-authentication settings: the data source and semicolon-separated default groups for
 * creating users, the extra verifiers, and custom redirects for three events. SsoAuthenticator
 * skips user creation or a redirect when its field is unset.
 */
package com.valdador.sso.authenticator.configuration;

import com.valdador.sso.authenticator.configuration.extraverifiers.ConfigurationExtraAuthVerifier;
import com.valdador.sso.authenticator.configuration.redirections.ConfigCustomRedirect;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class PostAuthHandlersConfigDto {

    private String createUserFromDataSourceId;
    private String defaultGroupNames;
    private List<ConfigurationExtraAuthVerifier> extraAuthVerifiers;

    private ConfigCustomRedirect manualLogOutRedirect;
    private ConfigCustomRedirect automaticLogOutRedirect;
    private ConfigCustomRedirect authenticationFailedRedirect;

}
