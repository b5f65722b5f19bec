/*
 * Calls an OpenID Connect provider over HTTP. It reads the issuer's discovery document to find an
 * endpoint, then POSTs a form-encoded grant to the token endpoint and maps the JSON answer into
 * OAuthTokenResponse. Each token request therefore makes a discovery GET first and then the POST.
 * Every call goes through send, which turns transport errors, unparsable bodies, non-200 statuses
 * and error replies into OAuthAuthenticationException.
 */
package com.valdador.sso.authenticator.configuration.oauth;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.plusmpm.security.DesEncrypter;
import com.valdador.sso.authenticator.exception.OAuthAuthenticationException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/** Talks to the OpenID Connect provider: its discovery document and its token endpoint. */
@Component
public class OAuthClient {

    /**
     * Marks a secret that is stored encrypted; only the text after these four characters goes to
     * DesEncrypter.
     */
    private static final String ENCRYPTED_PREFIX = "enc:";

    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final Gson gson = new Gson();
    private final DesEncrypter desEncrypter = new DesEncrypter();

    /** An endpoint of the provider's discovery document, such as {@code token_endpoint}; null when it has none. */
    public String getEndpoint(OAuthConfigDto config, String name) {
        // The trailing slash is dropped first, so an issuer written with or without one yields the
        // same single-slash discovery URI.
        URI discovery = URI.create(StringUtils.removeEnd(config.getIssuer(), "/") + "/.well-known/openid-configuration");
        JsonElement endpoint = send(HttpRequest.newBuilder(discovery).GET().build()).get(name);
        // A missing member and an explicit JSON null both give null; nothing is cached, so the
        // document is fetched again on every call.
        return endpoint == null || endpoint.isJsonNull() ? null : endpoint.getAsString();
    }

    public OAuthTokenResponse exchangeAuthorizationCodeForToken(OAuthConfigDto config, String code) {
        // Insertion order is kept, so the body lists grant_type, code and redirect_uri, then the
        // client_id and client_secret that requestToken appends to this same map.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        form.put("redirect_uri", config.getRedirectUri());
        return requestToken(config, form);
    }

    public OAuthTokenResponse exchangeRefreshTokenForToken(OAuthConfigDto config, String refreshToken) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", refreshToken);
        return requestToken(config, form);
    }

    private OAuthTokenResponse requestToken(OAuthConfigDto config, Map<String, String> form) {
        form.put("client_id", config.getClientId());
        form.put("client_secret", clientSecret(config));
        // Only values are percent-encoded, with a space sent as a plus sign; for example, a b&c
        // becomes a+b%26c. The keys are fixed names that need no encoding. A null value makes
        // URLEncoder throw NullPointerException.
        String body = form.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        // If discovery names no token endpoint, URI.create receives null and throws
        // NullPointerException.
        HttpRequest request = HttpRequest.newBuilder(URI.create(getEndpoint(config, "token_endpoint")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        // Gson fills only the three annotated fields and ignores any other members of the answer.
        return gson.fromJson(send(request), OAuthTokenResponse.class);
    }

    private JsonObject send(HttpRequest request) {
        HttpResponse<String> response;
        JsonObject json;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // A malformed body raises JsonParseException. Valid JSON that is not an object, such
            // as an array, raises IllegalStateException.
            json = JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (IOException | JsonParseException | IllegalStateException e) {
            throw new OAuthAuthenticationException("OAuth provider call failed: " + request.uri(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching InterruptedException clears, so code
            // further up the thread can still see the interruption.
            Thread.currentThread().interrupt();
            throw new OAuthAuthenticationException("OAuth provider call interrupted: " + request.uri(), e);
        }
        // The status is checked only after parsing, so a non-200 reply whose body is not a JSON
        // object is reported as a failed call, not as a refusal. An error member counts as a
        // refusal even with status 200.
        if (response.statusCode() != 200 || json.has("error")) {
            throw new OAuthAuthenticationException("OAuth provider refused " + request.uri() + ": " + response.body());
        }
        return json;
    }

    // The client secret is saved DES-encrypted by BeforeSaveConfigModifierProviderImpl.
    private String clientSecret(OAuthConfigDto config) {
        String secret = config.getClientSecret();
        return secret.startsWith(ENCRYPTED_PREFIX) ? desEncrypter.decrypt(secret.substring(ENCRYPTED_PREFIX.length())) : secret;
    }
}
