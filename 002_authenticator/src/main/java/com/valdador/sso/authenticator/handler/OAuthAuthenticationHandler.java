/*
 * Runs OpenID Connect authorization-code sign-in. buildButton stores a random state in the session
 * and returns a button pointing at the provider's authorization endpoint. On the callback,
 * authenticate checks that state, exchanges the code for tokens through OAuthClient, reads the ID
 * token's claims and returns the configured username claim as the user. The tokens sit in a
 * request attribute until afterSuccessLogIn copies them into session attributes, so both must run
 * on the same request. sendLogoutRequest later uses the stored ID token to send the user to the
 * provider's end-session endpoint.
 */
package com.valdador.sso.authenticator.handler;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.SSORedirectType;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.sso.authenticator.configuration.ConfigurationManager;
import com.valdador.sso.authenticator.configuration.oauth.OAuthClient;
import com.valdador.sso.authenticator.configuration.oauth.OAuthConfigDto;
import com.valdador.sso.authenticator.configuration.oauth.OAuthTokenResponse;
import com.valdador.sso.authenticator.exception.OAuthAuthenticationException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** OpenID Connect authorization-code sign-in; the tokens are kept in the session for SsoOAuthTokenProvider. */
@Slf4j
@Component
public class OAuthAuthenticationHandler implements ProtocolAuthenticationHandler {

    /**
     * The class name prefix keeps this request attribute key apart from other attributes.
     */
    private static final String TOKENS_KEY = OAuthAuthenticationHandler.class.getName() + ".tokens";
    /**
     * buildButton overwrites this on every call, so only the state of the most recently built
     * button is accepted.
     */
    private static final String STATE_KEY = "OAuthState";

    @Autowired
    private ConfigurationManager configurationManager;
    @Autowired
    private OAuthClient oauthClient;
    @Autowired
    private AuthenticationUiSupport uiSupport;

    @Override
    public AuthenticationResult authenticate(HttpServletRequest request) {
        String code = request.getParameter("code");
        // A provider error, or a missing or blank code, fails at once; the message carries the
        // error parameter, which is null when absent.
        if (request.getParameter("error") != null || StringUtils.isBlank(code)) {
            throw new OAuthAuthenticationException("OAuth callback without an authorization code: " + request.getParameter("error"));
        }
        // The state ties the callback to the sign-in this session started at the button.
        String state = SessionUtils.findSessionAttribute(STATE_KEY).map(String::valueOf).orElse(null);
        // A null session state means no button was built in this session, so any callback is
        // refused.
        if (state == null || !state.equals(request.getParameter("state"))) {
            throw new OAuthAuthenticationException("The OAuth callback does not answer a sign-in started in this session");
        }
        OAuthConfigDto config = configurationManager.getConfiguration().getOauthConfig();
        OAuthTokenResponse tokens = oauthClient.exchangeAuthorizationCodeForToken(config, code);
        Map<String, List<String>> claims = readClaims(tokens.getIdToken());
        // Only the first value of the configured claim names the user: a claim holding ["u1",
        // "u2"] signs in "u1".
        List<String> userName = claims.get(config.getUsernameClaim());
        if (userName == null || userName.isEmpty() || StringUtils.isBlank(userName.get(0))) {
            throw new OAuthAuthenticationException("The ID token has no claim " + config.getUsernameClaim());
        }
        // Kept on the request, so the tokens reach the session only if login succeeds and
        // afterSuccessLogIn runs.
        request.setAttribute(TOKENS_KEY, tokens);
        AuthenticationResult result = new AuthenticationResult(true, userName.get(0));
        // Every claim becomes an attribute, with non-string values as JSON text.
        result.setAttributes(claims);
        return result;
    }

    @Override
    public AuthenticationButton buildButton() {
        OAuthConfigDto config = configurationManager.getConfiguration().getOauthConfig();
        String state = UUID.randomUUID().toString();
        SessionUtils.setSessionAttribute(STATE_KEY, state);
        // Each query value is URL-encoded; the endpoint URL itself is used as OAuthClient gives
        // it.
        String url = oauthClient.getEndpoint(config, "authorization_endpoint")
                + "?response_type=code&client_id=" + encode(config.getClientId())
                + "&redirect_uri=" + encode(config.getRedirectUri())
                + "&scope=" + encode(config.getScope())
                + "&state=" + encode(state);
        return AuthenticationButton.builder()
                .name(uiSupport.getButtonName("OAuth"))
                .redirectType(SSORedirectType.GET)
                .url(url)
                .autoLogin(configurationManager.getConfiguration().isAutoLogin())
                .styles(uiSupport.buttonStyles())
                .build();
    }

    @Override
    public void afterSuccessLogIn(HttpServletRequest request) {
        OAuthTokenResponse tokens = (OAuthTokenResponse) request.getAttribute(TOKENS_KEY);
        // Without tokens on the request, only a warning is logged and the session is left
        // untouched.
        if (tokens == null) {
            log.warn("No OAuth tokens on the request after login");
            return;
        }
        // Each token is stored as received, so a provider that sends no refresh token leaves a
        // null value here.
        SessionUtils.setSessionAttribute("OAuthAccessToken", tokens.getAccessToken());
        SessionUtils.setSessionAttribute("OAuthRefreshToken", tokens.getRefreshToken());
        SessionUtils.setSessionAttribute("OAuthIdToken", tokens.getIdToken());
    }

    @Override
    public boolean sendLogoutRequest(HttpServletRequest request, HttpServletResponse response, String userName) throws IOException {
        OAuthConfigDto config = configurationManager.getConfiguration().getOauthConfig();
        String endSessionUrl = oauthClient.getEndpoint(config, "end_session_endpoint");
        // Returns false when the provider offers no end-session endpoint, and true once the
        // redirect is sent.
        if (endSessionUrl == null) {
            log.warn("The OAuth provider has no end session endpoint");
            return false;
        }
        // With no stored ID token, an empty id_token_hint is sent.
        String idToken = SessionUtils.findSessionAttribute("OAuthIdToken").map(String::valueOf).orElse("");
        response.sendRedirect(endSessionUrl + "?id_token_hint=" + encode(idToken) + "&client_id=" + encode(config.getClientId()));
        return true;
    }

    @Override
    public boolean allowExternalLogout() {
        return false;
    }

    // The ID token comes straight from the token endpoint; its payload holds the claims.
    private static Map<String, List<String>> readClaims(String idToken) {
        // defaultString turns a null token into "", which splits into one part and fails the
        // length check. Only the middle, payload part is read, with the URL-safe decoder, which
        // also accepts unpadded input.
        String[] parts = StringUtils.defaultString(idToken).split("\\.");
        if (parts.length < 2) {
            throw new OAuthAuthenticationException("The token response holds no ID token");
        }
        JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
                .getAsJsonObject();
        Map<String, List<String>> claims = new HashMap<>();
        // Arrays become one string per element, and other values a one-element list. Example:
        // {"groups":["a","b"],"age":3} gives groups [a, b] and age ["3"].
        payload.entrySet().forEach(claim -> {
            List<String> values = new ArrayList<>();
            (claim.getValue().isJsonArray() ? claim.getValue().getAsJsonArray() : List.of(claim.getValue()))
                    .forEach(value -> values.add(claimText(value)));
            claims.put(claim.getKey(), values);
        });
        return claims;
    }

    private static String claimText(JsonElement value) {
        // Primitives give their text without JSON quotes; objects, arrays and JSON null give their
        // JSON text, e.g. "null".
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static String encode(String value) {
        // URLEncoder uses form encoding, so a space becomes '+'.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
