/*
 * Holds the SSO settings that Gson reads from the configuration file; the field initializers
 * supply defaults for keys the JSON omits.
 */
package com.valdador.sso.authenticator.configuration;

import com.valdador.sso.authenticator.configuration.oauth.OAuthConfigDto;
import com.valdador.sso.authenticator.configuration.saml.KeyStoreConfigDto;
import com.valdador.sso.authenticator.configuration.saml.SamlRequestConfigDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDto {

    /**
     * Inactive unless set; SsoAuthenticator then skips validation and offers no login button.
     */
    private boolean active = false;
    private boolean autoLogin = true;
    private AuthenticationProtocol protocol = AuthenticationProtocol.SAML;
    private SsoSolution solution = SsoSolution.UNKNOWN;
    private boolean disableSingleLogOut = false;
    private SamlRequestConfigDto samlConfig = new SamlRequestConfigDto();
    private KeyStoreConfigDto keyStore = new KeyStoreConfigDto();
    private OAuthConfigDto oauthConfig = new OAuthConfigDto();

    /**
     * A null protocol, which explicit JSON null can produce, makes both checks false.
     */
    public boolean isOAuthAuthentication() {
        return protocol == AuthenticationProtocol.OAUTH;
    }

    public boolean isSamlAuthentication() {
        return protocol == AuthenticationProtocol.SAML;
    }
}
