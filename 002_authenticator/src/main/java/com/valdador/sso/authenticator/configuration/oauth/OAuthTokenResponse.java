package com.valdador.sso.authenticator.configuration.oauth;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

/** What the token endpoint answers, read from its JSON. */
@Getter
public class OAuthTokenResponse {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("id_token")
    private String idToken;
}
