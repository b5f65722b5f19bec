/*
 * Drives the plug-in's OAuth sign-in from start to finish against an in-process MockOAuth2Server,
 * which is started once per class on a loopback port. Before each test, a configuration pointing
 * at that server's issuer is saved. The callback tests follow the sign-in button's authorize URL
 * with a real HTTP client to get a code and state. They hand these back to the authenticator as a
 * callback request, then check the result, the session tokens, refresh and logout. The other tests
 * save altered configurations or an unreachable or refusing provider and check that sign-in and
 * refresh give nothing.
 */
package com.valdador.sso.authenticator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.SSORedirectType;
import com.valdador.sso.authenticator.exception.SsoConfigurationMissingException;
import com.valdador.sso.authenticator.oauth.SsoOAuthTokenProvider;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.util.UriComponentsBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OAuthAuthenticationTest extends PluginContextTest {

    private static MockOAuth2Server provider;

    @Autowired
    private SsoOAuthTokenProvider tokenProvider;

    @BeforeAll
    static void startProvider() {
        provider = new MockOAuth2Server();
        // Port 0 lets the system pick a free port, so the issuer URL is only known after start;
        // config() reads it from the server each time.
        provider.start(InetAddress.getLoopbackAddress(), 0);
    }

    @AfterAll
    static void stopProvider() {
        provider.shutdown();
    }

    /**
     * Returns the plug-in's JSON configuration with only the scope varying. The issuer is the mock
     * server's issuer with id "default". Tests that need another variant parse this text or do a
     * string replace on the issuer URL.
     */
    private static String config(String scope) {
        return "{\"active\": true, \"protocol\": \"OAUTH\", \"oauthConfig\": {\"clientId\": \"platform\", \"clientSecret\": \"secret\","
                + " \"issuer\": \"" + provider.issuerUrl("default") + "\", \"redirectUri\": \"http://localhost:8080/sso/acs\","
                + " \"usernameClaim\": \"preferred_username\", \"scope\": \"" + scope + "\"}}";
    }

    @BeforeEach
    void configure() {
        // Runs before every test, so a test that saves a broken or redirected configuration does
        // not leak it into the next one.
        save(SsoAuthenticator.CONFIG_FILE_ID, config("openid offline_access"));
    }

    /** Follows the button to the provider, which signs dave in at once and redirects back with a code. */
    private MockHttpServletRequest callback() throws Exception {
        // Queues the identity for the next authorization at issuer "default": subject "subject-1",
        // audience "platform", and the username claim that usernameClaim names. Tokens last 3600
        // seconds. Each callback() queues one, so every call runs its own authorization.
        provider.enqueueCallback(new DefaultOAuth2TokenCallback("default", "subject-1", "JWT", List.of("platform"),
                Map.of("preferred_username", "dave"), 3600));
        // The request is bound before the button is built, so the state the button generates is
        // stored in this request's session. The later callback then carries the matching state.
        MockHttpServletRequest callback = bound(new MockHttpServletRequest("GET", "/sso/acs"));
        URI authorize = URI.create(authenticator.authenticationButtonDefinition().getUrl());
        // The JDK HttpClient does not follow redirects by default. That lets the provider's
        // redirect be read from the Location header instead of being requested.
        String location = HttpClient.newHttpClient().send(HttpRequest.newBuilder(authorize).build(), HttpResponse.BodyHandlers.discarding())
                .headers().firstValue("Location").orElseThrow();
        // Nothing serves the redirect URI; only the code and state in its query are needed.
        assertTrue(location.startsWith("http://localhost:8080/sso/acs?"), location);
        callback.addParameter("code", UriComponentsBuilder.fromUriString(location).build().getQueryParams().getFirst("code"));
        callback.addParameter("state", UriComponentsBuilder.fromUriString(location).build().getQueryParams().getFirst("state"));
        return callback;
    }

    /**
     * Gives a request whose session already holds the tokens of a completed sign-in.
     * afterSuccessLogIn must follow a successful authenticate for the tokens to be stored, as the
     * first test checks.
     */
    private MockHttpServletRequest signedIn() throws Exception {
        MockHttpServletRequest request = callback();
        assertTrue(authenticator.authenticate(request).isAuthenticated());
        authenticator.afterSuccessLogIn(request);
        return request;
    }

    @Test
    void signsInWithTheProvidersAuthorizationCode() throws Exception {
        // Binding this request makes the button store its state in this request's session. The
        // expected URL below reads the state from there.
        MockHttpServletRequest login = bound(new MockHttpServletRequest("GET", "/login"));
        AuthenticationButton button = authenticator.authenticationButtonDefinition();
        assertEquals(SSORedirectType.GET, button.getRedirectType());
        assertEquals("Sign in with OAuth", button.getName());
        // The scope's space is encoded as '+' and the redirect URI is percent-encoded. The state
        // parameter must equal the value the session keeps under OAuthState.
        assertEquals(provider.authorizationEndpointUrl("default") + "?response_type=code&client_id=platform"
                + "&redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fsso%2Facs&scope=openid+offline_access"
                + "&state=" + login.getSession().getAttribute("OAuthState"), button.getUrl());
        assertEquals("OAuth", authenticator.getName());

        MockHttpServletRequest request = callback();
        AuthenticationResult result = authenticator.authenticate(request);
        assertEquals("dave", result.getUserName());
        // Attributes come back as lists; "sub" holds the subject queued in callback().
        assertEquals(List.of("subject-1"), result.getAttributes().get("sub"));
        authenticator.afterSuccessLogIn(request);
        // All three tokens must be in the session once afterSuccessLogIn has run.
        for (String token : List.of("OAuthAccessToken", "OAuthRefreshToken", "OAuthIdToken")) {
            assertNotNull(request.getSession().getAttribute(token), token);
        }
    }

    @Test
    void givesAndRefreshesTheAccessToken() throws Exception {
        MockHttpServletRequest request = signedIn();
        // getAccessToken takes no request, yet must equal the bound request's session attribute,
        // so it relies on the request that signedIn() bound.
        String accessToken = tokenProvider.getAccessToken().orElseThrow();
        assertEquals(request.getSession().getAttribute("OAuthAccessToken"), accessToken);
        // Refresh uses the refresh token stored at sign-in, which the offline_access scope
        // provides. The new token must differ from the old one and replace it, so that
        // getAccessToken returns it afterwards.
        String refreshed = tokenProvider.refreshAccessToken().orElseThrow();
        assertNotEquals(accessToken, refreshed);
        assertEquals(refreshed, tokenProvider.getAccessToken().orElseThrow());
    }

    @Test
    void logsOutAtTheEndSessionEndpoint() throws Exception {
        MockHttpServletRequest request = signedIn();
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertTrue(authenticator.sendLogoutRequest(request, response, "dave"));
        // The logout redirect carries the stored ID token as id_token_hint, followed by the client
        // id.
        assertEquals(provider.endSessionEndpointUrl("default") + "?id_token_hint=" + request.getSession().getAttribute("OAuthIdToken")
                + "&client_id=platform", response.getRedirectedUrl());
        // OAuth sign-in accepts no logout started at the provider.
        assertFalse(authenticator.allowExternalLogout());
    }

    @Test
    void refusesCallbacksWithoutCodeOrStateAndConfigsTheValidatorRejects() throws Exception {
        // A callback with an error parameter and no code must give an unauthenticated result.
        MockHttpServletRequest denied = bound(new MockHttpServletRequest("GET", "/sso/acs"));
        denied.addParameter("error", "access_denied");
        assertFalse(authenticator.authenticate(denied).isAuthenticated());
        // A real code whose state was swapped is refused, so the state must match the one stored
        // in the session.
        MockHttpServletRequest otherState = callback();
        otherState.setParameter("state", "another-sign-in");
        assertFalse(authenticator.authenticate(otherState).isAuthenticated());
        // A real code and state arriving in a new session are refused, because that session stores
        // no state to match.
        MockHttpServletRequest otherSession = callback();
        otherSession.setSession(new MockHttpSession());
        assertFalse(authenticator.authenticate(otherSession).isAuthenticated());

        // Each required field is blanked with a single space in a freshly parsed config, so
        // exactly one field fails at a time. getName is enough to trigger the check and its
        // exception.
        for (String field : List.of("clientId", "clientSecret", "issuer", "redirectUri", "usernameClaim")) {
            JsonObject config = JsonParser.parseString(config("openid offline_access")).getAsJsonObject();
            config.getAsJsonObject("oauthConfig").addProperty(field, " ");
            save(SsoAuthenticator.CONFIG_FILE_ID, config.toString());
            assertEquals("OAuth configuration field '" + field + "' is required",
                    assertThrows(SsoConfigurationMissingException.class, authenticator::getName).getMessage());
        }
        // Without openid the scope is refused; with openid but without offline_access it is
        // refused too, since refresh would have no refresh token.
        save(SsoAuthenticator.CONFIG_FILE_ID, config("offline_access"));
        assertEquals("OAuth scope must include 'openid'", assertThrows(SsoConfigurationMissingException.class, authenticator::getName).getMessage());
        save(SsoAuthenticator.CONFIG_FILE_ID, config("openid profile"));
        assertEquals("OAuth scope must include 'offline_access' to support token refresh",
                assertThrows(SsoConfigurationMissingException.class, authenticator::getName).getMessage());
        // The saved configuration is now the refused one, and this callback has a code but no
        // state. authenticate must still return an unauthenticated result rather than throw.
        MockHttpServletRequest callback = bound(new MockHttpServletRequest("GET", "/sso/acs"));
        callback.addParameter("code", "any");
        assertFalse(authenticator.authenticate(callback).isAuthenticated());
    }

    @Test
    void refreshGivesNothingWithoutRefreshTokenOrWhenRefused() throws Exception {
        // The bound request's session holds no refresh token, so refresh gives empty without
        // contacting any provider.
        MockHttpServletRequest request = bound(new MockHttpServletRequest());
        assertTrue(tokenProvider.refreshAccessToken().isEmpty());

        // A bare loopback HTTP server answers every path with 400 and an invalid_grant body,
        // acting as a provider that refuses every grant.
        HttpServer refusingProvider = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusingProvider.createContext("/", exchange -> {
            byte[] body = "{\"error\": \"invalid_grant\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusingProvider.start();
        try {
            // The issuer is replaced by the refusing server's address, so the plug-in's requests
            // go there.
            save(SsoAuthenticator.CONFIG_FILE_ID, config("openid offline_access")
                    .replace(provider.issuerUrl("default").toString(), "http://localhost:" + refusingProvider.getAddress().getPort()));
            // The refresh token is seeded so the refresh actually reaches the server; the 400
            // answer must turn into empty.
            request.getSession().setAttribute("OAuthRefreshToken", "refresh-token");
            assertTrue(tokenProvider.refreshAccessToken().isEmpty());
        } finally {
            // Stopped in finally with no delay, so a failed assertion does not leave the port
            // held.
            refusingProvider.stop(0);
        }
    }

    @Test
    void brokenProviderGivesTheErrorButton() {
        // Points the issuer at an address where no provider answers. The button must then come
        // back as the red misconfiguration button rather than throw.
        save(SsoAuthenticator.CONFIG_FILE_ID, config("openid offline_access").replace(provider.issuerUrl("default").toString(), "http://localhost:1/none"));
        AuthenticationButton button = authenticator.authenticationButtonDefinition();
        assertEquals("Single sign-on is misconfigured", button.getName());
        assertEquals("linear-gradient(#EB6262,#EF7272)", button.getStyles().get("background"));
    }
}
