package com.valdador.sso.authenticator.oauth;

import com.valdador.pwfl.security.oauth.OAuthTokenProvider;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.sso.authenticator.configuration.ConfigurationManager;
import com.valdador.sso.authenticator.configuration.oauth.OAuthClient;
import com.valdador.sso.authenticator.configuration.oauth.OAuthConfigDto;
import com.valdador.sso.authenticator.configuration.oauth.OAuthTokenResponse;
import com.valdador.sso.authenticator.exception.OAuthAuthenticationException;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementacja {@link OAuthTokenProvider} dla SSO:
 * {@code getAccessToken()} czyta access token zachowany w sesji,
 * natomiast {@code refreshAccessToken()} używa {@link OAuthClient} do
 * wymiany zachowanego refresh tokenu na nowy access token, a następnie
 * ustawia {@code OAuthAccessToken}, {@code OAuthRefreshToken} i
 * {@code OAuthIdToken} w sesji.
 * Jeśli aktywne nie jest uwierzytelnienie OAuth, obie metody zwracają
 * {@code Optional.empty()}. {@code refreshAccessToken()} zwraca
 * {@code Optional.empty()} dodatkowo, gdy refresh token nie jest dostępny
 * lub wymiana zakończyła się błędem.
 */
@Component
@Slf4j
public class SsoOAuthTokenProvider implements OAuthTokenProvider {

    @Autowired
    private OAuthClient oauthClient;

    @Autowired
    private ConfigurationManager configurationManager;

    /**
     * Zwraca access token zachowany w sesji.
     *
     * @return opcjonalny access token; pusty, gdy nie aktywne jest OAuth lub
     *         token nie jest obecny w sesji.
     */
    @Override
    public Optional<String> getAccessToken() {
        if (!isOAuthAuthenticationActive()) {
            return Optional.empty();
        }
        // A blank stored token is reported as absent, the same as a missing attribute.
        return getSessionAttribute("OAuthAccessToken").filter(StringUtils::isNotBlank);
    }

    /**
     * Wymienia zachowany refresh token na nowy access token, zapisuje nowe
     * access/refresh/ID tokeny w sesji i zwraca świeży access token.
     *
     * @return opcjonalny nowy access token; pusty, gdy nie aktywne jest OAuth,
     *         refresh token nie jest obecny w sesji albo wymiana zakończyła
     *         się błędem.
     */
    @Override
    public Optional<String> refreshAccessToken() {
        if (!isOAuthAuthenticationActive()) {
            return Optional.empty();
        }

        // Both a missing attribute and a blank stored value end the refresh before any call to the
        // token endpoint.
        String refreshToken = getSessionAttribute("OAuthRefreshToken").orElse(null);
        if (StringUtils.isBlank(refreshToken)) {
            return Optional.empty();
        }

        try {
            OAuthConfigDto oauthConfig = configurationManager.getConfiguration().getOauthConfig();
            OAuthTokenResponse tokenResponse = oauthClient.exchangeRefreshTokenForToken(oauthConfig, refreshToken);

            SessionUtils.setSessionAttribute("OAuthAccessToken", tokenResponse.getAccessToken());
            // Refresh and ID tokens are overwritten only when the response carries a non-blank
            // value, so a server that doesn't rotate them leaves the previous session values in
            // use.
            if (StringUtils.isNotBlank(tokenResponse.getRefreshToken())) {
                SessionUtils.setSessionAttribute("OAuthRefreshToken", tokenResponse.getRefreshToken());
            }
            if (StringUtils.isNotBlank(tokenResponse.getIdToken())) {
                SessionUtils.setSessionAttribute("OAuthIdToken", tokenResponse.getIdToken());
            }

            return Optional.of(tokenResponse.getAccessToken());
        } catch (OAuthAuthenticationException e) {
            log.error("Failed to refresh OAuth access token", e);
            return Optional.empty();
        } catch (IllegalStateException e) {
            log.warn("Cannot refresh OAuth access token: no HTTP request context available");
            return Optional.empty();
        }
    }

    private boolean isOAuthAuthenticationActive() {
        // A null configuration counts as OAuth being inactive rather than failing.
        if (configurationManager.getConfiguration() == null) {
            return false;
        }
        return configurationManager.getConfiguration().isOAuthAuthentication();
    }

    private Optional<String> getSessionAttribute(String name) {
        // Non-string attribute values are converted with String.valueOf, not cast.
        return SessionUtils.findSessionAttribute(name)
                .map(String::valueOf);
    }

}
