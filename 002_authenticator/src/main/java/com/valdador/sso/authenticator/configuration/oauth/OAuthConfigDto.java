/*
 * Holds the OAuth settings, some of which OAuthClient reads; Lombok generates its accessors and
 * no-argument constructor, and every field starts as an empty string.
 */
package com.valdador.sso.authenticator.configuration.oauth;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class OAuthConfigDto {

    private String clientId = "";
    private String clientSecret = "";
    private String issuer = "";
    private String redirectUri = "";
    private String usernameClaim = "";
    private String scope = "";
}
