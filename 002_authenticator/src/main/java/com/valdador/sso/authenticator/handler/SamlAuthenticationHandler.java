/*
 * Runs SAML single sign-on and single logout for the authenticator. Login works in two steps:
 * building the button creates an encoded SAML request, stores its id in the HTTP session and
 * returns POST parameters for the identity provider. Later, authenticate validates the returned
 * SAMLResponse against that stored id and turns its NameID and attributes into an
 * AuthenticationResult. The session also holds the session index taken from the login assertion,
 * which logout later puts into the logout request. Logout can be sent over the POST or Redirect
 * binding, and incoming logout requests and responses are validated and answered through one
 * cached SamlClient that is rebuilt when the configuration object changes.
 */
package com.valdador.sso.authenticator.handler;

import com.coveo.saml.BrowserUtils;
import com.coveo.saml.SamlException;
import com.coveo.saml.SamlLogoutResponse;
import com.coveo.saml.SamlResponse;
import com.valdador.pwfl.administration.authentication.AuthenticationInterceptorService;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.SSOLogoutStatusCode;
import com.valdador.pwfl.security.SSORedirectType;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.sso.authenticator.configuration.ConfigurationDto;
import com.valdador.sso.authenticator.configuration.ConfigurationManager;
import com.valdador.sso.authenticator.configuration.saml.KeyStoreConfigDto;
import com.valdador.sso.authenticator.configuration.saml.SamlClient;
import com.valdador.sso.authenticator.configuration.saml.SamlHelper;
import com.valdador.sso.authenticator.configuration.saml.SamlRequest;
import com.valdador.sso.authenticator.exception.UnsupportedAuthenticationSolutionException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring's default singleton scope applies, so the cached client and configuration fields are
 * shared by every request this component serves.
 */
@Slf4j
@Component
public class SamlAuthenticationHandler implements ProtocolAuthenticationHandler {

    /**
     * Holds the session index of the first AuthnStatement from login until sendLogoutRequest reads
     * it back.
     */
    private static final String SSO_SESSION_INDEX_KEY = "SSOSessionIndex";
    /**
     * Set by generatePostParameters and read by getSamlResponse, so authentication in a session
     * whose button was never built fails with a SamlException.
     */
    private static final String SSO_REQUEST_ID_KEY = "SSORequestId";
    /**
     * The value sent and received under this name is the Base64 form of a request id.
     */
    static final String RELAY_STATE_KEY = "RelayState";

    @Autowired
    private ConfigurationManager configurationManager;
    @Autowired
    private SamlHelper samlHelper;
    @Autowired
    private AuthenticationInterceptorService authenticationInterceptorService;
    @Autowired
    private AuthenticationUiSupport uiSupport;

    /**
     * Built lazily by getClient and reused until the configuration object changes.
     */
    private SamlClient client;
    /**
     * The exact ConfigurationDto instance the client was built from, compared by reference rather
     * than by content.
     */
    private ConfigurationDto clientConfiguration;

    @Override
    public AuthenticationResult authenticate(HttpServletRequest request) throws Exception {
        // Throws if SAML is not the configured solution or if validation fails, so a result is
        // only built from a validated response.
        SamlResponse samlResponse = getSamlResponse(request);
        String userName = samlResponse.getNameID();
        AuthenticationResult authenticationResult = new AuthenticationResult(true, userName);
        // Attributes from all attribute statements are merged into one map keyed by attribute
        // name.
        authenticationResult.setAttributes(extractSamlAttributes(samlResponse.getAssertion().getAttributeStatements()));
        return authenticationResult;
    }

    @Override
    public AuthenticationButton buildButton() throws Exception {
        // Makes sure the cached client matches the current configuration; the returned client is
        // not used here.
        getClient();
        String providerSsoUrl = samlHelper.getIdPSingleLogInUrl();
        // Has the side effect of storing the new request id in the session, and throws for a
        // non-SAML solution before any button is built.
        Map<String, String> postParameters = generatePostParameters();
        String solutionName = configurationManager.getConfiguration().getSolution().name();
        return AuthenticationButton.builder()
                .name(uiSupport.getButtonName(solutionName))
                .redirectType(SSORedirectType.POST)
                .url(providerSsoUrl)
                .autoLogin(configurationManager.getConfiguration().isAutoLogin())
                .postParameters(postParameters)
                .styles(uiSupport.buttonStyles())
                .build();
    }

    @Override
    public void afterSuccessLogIn(HttpServletRequest request) throws SamlException {
        String encodedResponse = request.getParameter("SAMLResponse");
        // Here the expected request id comes from the relay state, which may be null if the
        // identity provider returned none.
        String requestId = getRequestIdFromRelayState(request);

        SamlResponse response = getClient().decodeAndValidateSamlResponse(encodedResponse, requestId, "POST");
        // Only the first AuthnStatement is used; with none, no session index is stored and a later
        // logout sends a null index.
        if (CollectionUtils.isNotEmpty(response.getAssertion().getAuthnStatements())) {
            String sessionIndex = response.getAssertion().getAuthnStatements().get(0).getSessionIndex();
            try {
                SessionUtils.setSessionAttribute(SSO_SESSION_INDEX_KEY, sessionIndex);
            } catch (IllegalStateException e) {
                // The log text shows this exception means no HTTP session was available; login
                // still goes on without a stored index.
                log.warn("Cannot store SSO session index: no HTTP session available");
            }
        }
    }

    @Override
    public boolean sendLogoutRequest(HttpServletRequest request, HttpServletResponse response, String userName) throws Exception {
        SamlHelper.SingleLogoutConfig singleLogOutConfig = samlHelper.getIdPSingleLogOutConfig();
        // Without a single logout configuration nothing is sent and the caller gets false.
        if (singleLogOutConfig == null) {
            log.warn("Single log out url for SSO not exist");
            return false;
        }
        log.info("Sending logout request to url: " + singleLogOutConfig.singleLogoutUrl());

        String sessionIndex = SessionUtils.findSessionAttribute(SSO_SESSION_INDEX_KEY)
                .map(String::valueOf)
                .orElse(null);
        // A missing index is only logged; the logout request is still built with a null session
        // index.
        if (sessionIndex == null) {
            log.warn("No SSO session index in session during SAML logout for user {}", userName);
        }
        // The value returned by the interceptor service replaces the incoming user name and is
        // then upper-cased as the logout NameID.
        userName = authenticationInterceptorService.runReverseBeforeSystemLogin(userName, LoginType.SSO);
        if (singleLogOutConfig.method().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
            // The two boolean flags are passed as (true, false) for POST and (false, true) for
            // Redirect; their meaning is defined by SamlClient.
            SamlRequest logoutRequest = getClient().getLogoutRequest(userName.toUpperCase(), sessionIndex, true, false);
            String encodedRequest = logoutRequest.getEncodedSamlRequest();
            // Encoding the request id lets validLogoutResponse recover it through
            // getRequestIdFromRelayState, e.g. id "abc" goes out as "YWJj".
            String relayState = Base64.getEncoder().encodeToString(logoutRequest.getRequestId().getBytes());
            Map<String, String> values = new HashMap<>();
            values.put("SAMLRequest", encodedRequest);
            if (StringUtils.isNotEmpty(relayState)) {
                values.put(RELAY_STATE_KEY, relayState);
            }
            BrowserUtils.postUsingBrowser(singleLogOutConfig.singleLogoutUrl(), response, values);
            return true;
        } else if (singleLogOutConfig.method().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
            SamlRequest logoutRequest = getClient().getLogoutRequest(userName.toUpperCase(), sessionIndex, false, true);
            String encodedRequest = logoutRequest.getEncodedSamlRequest();
            String relayState = Base64.getEncoder().encodeToString(logoutRequest.getRequestId().getBytes());
            // URL-encoding is needed because Base64 output can contain '+', '/' and '=', which
            // would otherwise change the query string.
            String redirectUrl = singleLogOutConfig.singleLogoutUrl() + "?SAMLRequest=" + URLEncoder.encode(encodedRequest, StandardCharsets.UTF_8);
            if (StringUtils.isNotEmpty(relayState)) {
                redirectUrl = redirectUrl + "&RelayState=" + URLEncoder.encode(relayState, StandardCharsets.UTF_8);
            }
            response.sendRedirect(redirectUrl);
            return true;
        }
        // Any binding other than the two URNs above sends nothing and reports false.
        return false;
    }

    @Override
    public boolean allowExternalLogout() {
        // Single logout is off when disableSingleLogOut is true; otherwise external logout is
        // allowed.
        return !configurationManager.getConfiguration().isDisableSingleLogOut();
    }

    public boolean validLogoutRequest(HttpServletRequest request, String encodedRequest) throws Exception {
        // Returns true or throws: a failed decode or validation reaches the caller as an
        // exception, never as false.
        LogoutRequest decodedRequest = getClient().decodeSamlLogoutRequest(encodedRequest);
        // The raw query string is passed along with the decoded request.
        getClient().validateSamlLogoutRequest(decodedRequest, encodedRequest, request.getQueryString());
        return true;
    }

    public String getNameIdFromLogoutRequest(String encodedRequest) throws Exception {
        // Decodes the request on its own, independent of validLogoutRequest.
        LogoutRequest decodedRequest = getClient().decodeSamlLogoutRequest(encodedRequest);
        return decodedRequest.getNameID().getValue();
    }

    public boolean validLogoutResponse(HttpServletRequest request, String logoutResponse) throws Exception {
        String requestId = getRequestIdFromRelayState(request);
        // The expected id is taken from the relay state set by sendLogoutRequest.
        SamlLogoutResponse logoutResponseStatus = getClient().decodeAndValidateSamlLogoutResponse(logoutResponse, requestId);
        // An invalid status becomes false, while decode errors still propagate as exceptions.
        if (logoutResponseStatus.isNotValid()) {
            log.error("SSO Logout Response is invalid: {}", logoutResponseStatus.getMessage());
            return false;
        }
        return true;
    }

    public void sendLogoutResponse(HttpServletResponse response, String logoutRequest, SSOLogoutStatusCode status) throws Exception {
        SamlHelper.SingleLogoutConfig singleLogoutConfig = samlHelper.getIdPSingleLogOutConfig();
        // Every binding other than HTTP-POST takes the redirect branch below.
        if (singleLogoutConfig.method().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
            // The POST branch reads the request id through SamlHelper, while the redirect branch
            // decodes the whole logout request to get its ID.
            String requestId = samlHelper.getRequestIdParameter(logoutRequest);
            // The response carries the status code's string form, and null is passed for the
            // second argument.
            String encodedResponse = getClient().getSamlLogoutResponse(status.toString(), null, requestId, true, false);
            Map<String, String> values = new HashMap<>();
            values.put("SAMLResponse", encodedResponse);
            BrowserUtils.postUsingBrowser(singleLogoutConfig.singleLogoutUrl(), response, values);
        } else {
            LogoutRequest logoutRequestObject = getClient().decodeSamlLogoutRequest(logoutRequest);
            String encodedResponse = getClient().getSamlLogoutResponse(status.toString(), null, logoutRequestObject.getID(), false, true);
            String redirectUrl = singleLogoutConfig.singleLogoutUrl() + "?SAMLResponse=" + URLEncoder.encode(encodedResponse, "UTF-8");
            response.sendRedirect(redirectUrl);
        }
    }

    SamlClient getClient() throws SamlException {
        // A saved configuration (or metadata) is a new ConfigurationDto: the client is built again from it.
        if (client == null || clientConfiguration != configurationManager.getConfiguration()) {
            clientConfiguration = configurationManager.getConfiguration();
            // The identity provider certificate reader comes from SamlHelper, while the issuer and
            // assertion consumer URL come from the SAML configuration.
            client = SamlClient.fromMetadata(configurationManager.getConfiguration().getSamlConfig().getIssuer(),
                    configurationManager.getConfiguration().getSamlConfig().getAssertionConsumerServiceURL(),
                    samlHelper.getIdPCertificateReader());
            KeyStoreConfigDto keyStoreConfig = configurationManager.getConfiguration().getKeyStore();
            // Service provider keys are set only when all four keystore settings are present;
            // otherwise the client is used without them.
            if (isKeyStoreConfigured(keyStoreConfig)) {
                PrivateKey privateKey = samlHelper.getPrivateKeyFromKeyStore(keyStoreConfig);
                X509Certificate cer = samlHelper.getX509FromKeyStore(keyStoreConfig);
                client.setSPKeys(cer, privateKey);
            }
        }
        return client;
    }

    // The relay state carries the Base64-encoded id of the originating request.
    String getRequestIdFromRelayState(HttpServletRequest request) {
        String relayState = request.getParameter(RELAY_STATE_KEY);
        if (relayState == null) {
            // A missing relay state gives a null request id, which callers pass straight on to
            // validation.
            return null;
        }
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException.
        return new String(Base64.getDecoder().decode(relayState));
    }

    private boolean isKeyStoreConfigured(KeyStoreConfigDto keyStoreConfig) {
        // Whitespace-only values count as missing, just like null or empty ones.
        return keyStoreConfig != null
                && StringUtils.isNotBlank(keyStoreConfig.getKeyStorePath())
                && StringUtils.isNotBlank(keyStoreConfig.getKeyStorePassword())
                && StringUtils.isNotBlank(keyStoreConfig.getAlias())
                && StringUtils.isNotBlank(keyStoreConfig.getPrivateKeyPassword());
    }

    private Map<String, String> generatePostParameters() throws SamlException {
        // Only a SAML solution can build request parameters; any other solution throws
        // UnsupportedAuthenticationSolutionException, which names the configured solution.
        if (configurationManager.getConfiguration().isSamlAuthentication()) {
            SamlRequest samlRequest = getClient().getSamlRequest();
            String relayState = Base64.getEncoder().encodeToString(samlRequest.getRequestId().getBytes());
            // The session keeps the raw id while the relay state carries its Base64 form;
            // getSamlResponse checks against the session copy.
            SessionUtils.setSessionAttribute(SSO_REQUEST_ID_KEY, samlRequest.getRequestId());
            Map<String, String> parameters = new HashMap<>();
            parameters.put("SAMLRequest", samlRequest.getEncodedSamlRequest());
            parameters.put(RELAY_STATE_KEY, relayState);
            return parameters;
        } else {
            throw new UnsupportedAuthenticationSolutionException(configurationManager.getConfiguration().getSolution());
        }
    }

    private SamlResponse getSamlResponse(HttpServletRequest request) throws Exception {
        if (configurationManager.getConfiguration().isSamlAuthentication()) {
            String encodedResponse = request.getParameter("SAMLResponse");
            // The request id that counts is the one this session sent, not the one the relay state brings back.
            String requestId = SessionUtils.findSessionAttribute(SSO_REQUEST_ID_KEY).map(String::valueOf)
                    .orElseThrow(() -> new SamlException("No SAML request was sent from this session"));
            return getClient().decodeAndValidateSamlResponse(encodedResponse, requestId, "POST");
        } else {
            throw new UnsupportedAuthenticationSolutionException(configurationManager.getConfiguration().getSolution());
        }
    }

    private static Map<String, List<String>> extractSamlAttributes(List<AttributeStatement> attributeStatements) {
        // An attribute name that appears in more than one statement has its values joined in
        // stream order, e.g. "role" [a] then "role" [b] gives [a, b].
        return attributeStatements.stream()
                .flatMap(statement -> statement.getAttributes().stream())
                .collect(Collectors.toMap(
                        Attribute::getName,
                        attr -> attr.getAttributeValues().stream()
                                .map(value -> value.getDOM().getTextContent())
                                .collect(Collectors.toList()),
                        (existing, replacement) -> {
                            existing.addAll(replacement);
                            return existing;
                        }
                ));
    }
}
