/*
 * Tests the plug-in's SAML sign-in and single logout against an identity provider stub taken from
 * the test context. Before each test, the stub's metadata and a service-provider configuration are
 * saved. Sign-in tests take the SAMLRequest and RelayState from the button, have the stub sign a
 * response to that request, and post both to the assertion consumer. Logout tests cover logouts
 * started by either side, in the POST and Redirect bindings. They switch binding by rewriting the
 * first "HTTP-POST" in the metadata. Refusal tests alter signatures, names, issuers, sessions and
 * addressees, and expect an unauthenticated result or an exception.
 */
package com.valdador.sso.authenticator;

import com.coveo.saml.SamlException;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.SSOLogoutStatusCode;
import com.valdador.pwfl.security.SSORedirectType;
import com.valdador.sso.authenticator.configuration.saml.SamlClient;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.crypto.XMLSigningUtil;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.idp.SamlIdentityProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SamlAuthenticationTest extends PluginContextTest {

    private static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";

    @Autowired
    private SamlIdentityProvider idp;

    /**
     * The issuer and assertionConsumerServiceURL here are what the stub's responses must be
     * addressed to. The key store path is relative to the working directory and holds the service
     * provider's key under alias "sp".
     */
    private String config(boolean disableSingleLogOut) {
        return "{\"active\": true, \"protocol\": \"SAML\", \"solution\": \"Azure\", \"disableSingleLogOut\": " + disableSingleLogOut + ","
                + " \"samlConfig\": {\"issuer\": \"sso-plugin\", \"assertionConsumerServiceURL\": \"http://localhost:8080/sso/acs\"},"
                + " \"keyStore\": {\"keyStorePath\": \"stubs/src/main/resources/idp.p12\", \"keyStorePassword\": \"changeit\","
                + " \"alias\": \"sp\", \"privateKeyPassword\": \"changeit\"}}";
    }

    @BeforeEach
    void configure() throws Exception {
        save(SsoAuthenticator.ENTITY_DESCRIPTOR_FILE_ID, idp.metadata());
        save(SsoAuthenticator.CONFIG_FILE_ID, config(false));
    }

    /**
     * The button is built while this request is bound, so its pending request is tied to this
     * request's session. The response carries a "mail" attribute made from the user name.
     */
    private MockHttpServletRequest signedInResponse(String user) throws Exception {
        MockHttpServletRequest request = bound(new MockHttpServletRequest("POST", "/sso/acs"));
        Map<String, String> parameters = authenticator.authenticationButtonDefinition().getPostParameters();
        request.addParameter("SAMLResponse", idp.signedResponse(parameters.get("SAMLRequest"), user, Map.of("mail", List.of(user + "@example.org"))));
        request.addParameter("RelayState", parameters.get("RelayState"));
        return request;
    }

    /**
     * Pulls a hidden field's value out of an auto-posting HTML form, assuming single-quoted
     * attributes. The assertion prints the page when the field is missing.
     */
    private static String field(String page, String name) {
        Matcher matcher = Pattern.compile("name='" + name + "' value='([^']*)'").matcher(page);
        assertTrue(matcher.find(), page);
        return matcher.group(1);
    }

    /**
     * Plain Base64 with no deflate, which is how SAML messages travel in the POST binding.
     */
    private static String xml(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }

    private static String encoded(String xml) {
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void signsInThroughTheIdentityProvider() throws Exception {
        bound(new MockHttpServletRequest("GET", "/login"));
        AuthenticationButton button = authenticator.authenticationButtonDefinition();
        // SAML posts its SAMLRequest and RelayState to the provider's sign-in endpoint, unlike
        // OAuth's GET redirect.
        assertEquals(SSORedirectType.POST, button.getRedirectType());
        assertEquals("http://localhost:8080/idp/sso", button.getUrl());
        assertEquals("Sign in with Azure", button.getName());

        MockHttpServletRequest request = signedInResponse("alice");
        AuthenticationResult result = authenticator.authenticate(request);
        assertTrue(result.isAuthenticated());
        assertEquals("alice", result.getUserName());
        assertEquals(List.of("alice@example.org"), result.getAttributes().get("mail"));
        authenticator.afterSuccessLogIn(request);
        // The session index is kept for a later logout request.
        assertNotNull(request.getSession().getAttribute("SSOSessionIndex"));
    }

    @Test
    void refusesTamperedUnsignedAndOtherRequestResponses() throws Exception {
        MockHttpServletRequest good = signedInResponse("alice");
        String response = xml(good.getParameter("SAMLResponse"));

        // Changing the signed name breaks the signature, and stripping the Signature element
        // leaves the response unsigned; both are refused. The untouched response is then still
        // accepted, so the refusals came from the edits and not from the earlier attempts.
        good.setParameter("SAMLResponse", encoded(response.replace(">alice<", ">mallory<")));
        assertFalse(authenticator.authenticate(good).isAuthenticated());
        good.setParameter("SAMLResponse", encoded(response.replaceAll("(?s)<ds:Signature.*</ds:Signature>", "")));
        assertFalse(authenticator.authenticate(good).isAuthenticated());
        good.setParameter("SAMLResponse", encoded(response));
        assertTrue(authenticator.authenticate(good).isAuthenticated());

        // One user's response sent with another user's session is refused, because that session
        // expects a different pending request. The request is bound again, since
        // signedInResponse("bob") bound its own request.
        MockHttpServletRequest otherRequest = signedInResponse("alice");
        otherRequest.setSession(signedInResponse("bob").getSession());
        assertFalse(authenticator.authenticate(bound(otherRequest)).isAuthenticated());
        // Valid parameters in a new session with no pending request are refused.
        MockHttpServletRequest otherSession = bound(new MockHttpServletRequest("POST", "/sso/acs"));
        otherSession.setParameters(good.getParameterMap());
        assertFalse(authenticator.authenticate(otherSession).isAuthenticated());

        // Each entry is "from:to" split at ':'. For example, ">sso-plugin<:>other-sp<" renames the
        // service-provider issuer, and the second entry moves the consumer URL to port 9090. The
        // stub signs a proper response to that altered request, which must be refused as addressed
        // elsewhere.
        for (String otherServiceProvider : List.of(">sso-plugin<:>other-sp<", "8080/sso/acs:9090/sso/acs")) {
            MockHttpServletRequest foreign = signedInResponse("alice");
            // Rebuilding the button makes the altered request the session's pending one, so only
            // the addressee differs.
            String samlRequest = xml(authenticator.authenticationButtonDefinition().getPostParameters().get("SAMLRequest"));
            foreign.setParameter("SAMLResponse", idp.signedResponse(encoded(samlRequest.replace(otherServiceProvider.split(":")[0],
                    otherServiceProvider.split(":")[1])), "alice", Map.of()));
            assertFalse(authenticator.authenticate(foreign).isAuthenticated(), otherServiceProvider);
        }
    }

    @Test
    void logsOutAtTheIdentityProviderInBothBindings() throws Exception {
        MockHttpServletRequest signIn = signedInResponse("alice");
        authenticator.afterSuccessLogIn(signIn);
        MockHttpServletResponse post = new MockHttpServletResponse();
        // With the default metadata, logout uses the POST binding. The response body is then an
        // auto-posting form aimed at the provider's logout endpoint.
        assertTrue(authenticator.sendLogoutRequest(signIn, post, "alice"));
        String page = post.getContentAsString();
        assertTrue(page.contains("action='http://localhost:8080/idp/slo'"), page);
        // The NameID in the logout request is the upper-cased user name.
        assertTrue(xml(field(page, "SAMLRequest")).contains(">ALICE<"));

        MockHttpServletRequest answer = bound(new MockHttpServletRequest("POST", "/sso/slo"));
        answer.addParameter("SAMLResponse", idp.logoutResponse(field(page, "SAMLRequest")));
        answer.addParameter("RelayState", field(page, "RelayState"));
        // The stub's answer validates when it carries the RelayState from the form; a RelayState
        // that was never issued makes validation throw.
        assertTrue(authenticator.validLogoutResponse(answer, new MockHttpServletResponse(), authenticator.getLogoutResponse(answer)));
        answer.setParameter("RelayState", encoded("_another-request"));
        assertThrows(Exception.class, () -> authenticator.validLogoutResponse(answer, new MockHttpServletResponse(), authenticator.getLogoutResponse(answer)));

        // After the rewrite, logout goes by redirect, as the asserts below check.
        save(SsoAuthenticator.ENTITY_DESCRIPTOR_FILE_ID, idp.metadata().replaceFirst("HTTP-POST", "HTTP-Redirect"));
        MockHttpServletResponse redirect = new MockHttpServletResponse();
        assertTrue(authenticator.sendLogoutRequest(signIn, redirect, "alice"));
        // The query is read as SAMLRequest first and RelayState second, and each value is
        // URL-decoded before being reused.
        String query = redirect.getRedirectedUrl().substring(redirect.getRedirectedUrl().indexOf('?') + 1);
        assertTrue(redirect.getRedirectedUrl().startsWith("http://localhost:8080/idp/slo?SAMLRequest="));
        String samlRequest = URLDecoder.decode(query.split("&")[0].substring("SAMLRequest=".length()), StandardCharsets.UTF_8);
        answer.setParameter("SAMLResponse", idp.logoutResponse(samlRequest));
        answer.setParameter("RelayState", URLDecoder.decode(query.split("&")[1].substring("RelayState=".length()), StandardCharsets.UTF_8));
        assertTrue(authenticator.validLogoutResponse(answer, new MockHttpServletResponse(), authenticator.getLogoutResponse(answer)));
    }

    @Test
    void answersLogoutStartedAtTheIdentityProvider() throws Exception {
        // A signed logout request started by the stub, posted as SAMLRequest.
        String logoutRequest = idp.logoutRequest("alice");
        MockHttpServletRequest request = bound(new MockHttpServletRequest("POST", "/sso/slo"));
        request.addParameter("SAMLRequest", logoutRequest);
        assertTrue(authenticator.allowExternalLogout());
        assertTrue(authenticator.validLogoutRequest(request, new MockHttpServletResponse(), authenticator.getLogoutRequest(request), null));
        assertEquals("alice", authenticator.getNameIdFromLogoutRequest(logoutRequest));

        MockHttpServletResponse response = new MockHttpServletResponse();
        authenticator.sendLogoutResponse(request, response, logoutRequest, SSOLogoutStatusCode.SUCCESS);
        // The POST answer's InResponseTo must be the ID of the request it answers, with status
        // Success.
        LogoutResponse answer = SamlClient.decode(field(response.getContentAsString(), "SAMLResponse"), LogoutResponse.class);
        assertEquals(SamlClient.decode(logoutRequest, org.opensaml.saml.saml2.core.LogoutRequest.class).getID(), answer.getInResponseTo());
        assertEquals(StatusCode.SUCCESS, answer.getStatus().getStatusCode().getValue());

        save(SsoAuthenticator.ENTITY_DESCRIPTOR_FILE_ID, idp.metadata().replaceFirst("HTTP-POST", "HTTP-Redirect"));
        MockHttpServletResponse redirect = new MockHttpServletResponse();
        authenticator.sendLogoutResponse(request, redirect, logoutRequest, SSOLogoutStatusCode.SUCCESS);
        // With the Redirect binding, the answer is taken from the redirect URL after
        // "SAMLResponse=" and URL-decoded.
        String encodedAnswer = URLDecoder.decode(redirect.getRedirectedUrl().split("SAMLResponse=")[1], StandardCharsets.UTF_8);
        assertEquals(StatusCode.SUCCESS, SamlClient.decode(encodedAnswer, LogoutResponse.class).getStatus().getStatusCode().getValue());
    }

    @Test
    void refusesLogoutRequestsNotIssuedOrNotSignedByTheIdentityProvider() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/sso/slo");
        // A stub built with another base URL issues requests under another issuer.
        String otherIssuer = new SamlIdentityProvider("http://localhost:9999").logoutRequest("alice");
        assertThrows(SamlException.class, () -> authenticator.validLogoutRequest(request, null, otherIssuer, null));
        // Changing the name inside the signed XML and removing the signature must each be refused
        // with a SamlException.
        String forged = encoded(xml(idp.logoutRequest("alice")).replace(">alice<", ">bob<"));
        assertThrows(SamlException.class, () -> authenticator.validLogoutRequest(request, null, forged, null));
        String unsigned = encoded(xml(idp.logoutRequest("alice")).replaceAll("(?s)<ds:Signature.*</ds:Signature>", ""));
        assertThrows(SamlException.class, () -> authenticator.validLogoutRequest(request, null, unsigned, null));
    }

    @Test
    void acceptsLogoutRequestsSignedInTheQueryStringOfTheRedirectBinding() throws Exception {
        // Loads the stub's key store from the classpath to sign as the provider.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(getClass().getResourceAsStream(SamlIdentityProvider.KEY_STORE), SamlIdentityProvider.KEY_STORE_PASSWORD.toCharArray());
        // A SamlClient acting as the provider builds an unsigned logout request. In the Redirect
        // binding the signature goes over the query string instead of the XML.
        SamlClient idpClient = new SamlClient("http://localhost:8080/idp", null, null, null, "http://localhost:8080/sso/slo", List.of());
        String logoutRequest = idpClient.getLogoutRequest("alice", null, false, true).getEncodedSamlRequest();
        // The signed text is SAMLRequest then SigAlg, each URL-encoded and joined by '&'; the same
        // text is sent, followed by the Signature.
        String query = "SAMLRequest=" + URLEncoder.encode(logoutRequest, StandardCharsets.UTF_8)
                + "&SigAlg=" + URLEncoder.encode(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256, StandardCharsets.UTF_8);
        byte[] signature = XMLSigningUtil.signWithURI(new BasicX509Credential((X509Certificate) keyStore.getCertificate("idp"),
                (PrivateKey) keyStore.getKey("idp", SamlIdentityProvider.KEY_STORE_PASSWORD.toCharArray())),
                SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256, query.getBytes(StandardCharsets.UTF_8));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/sso/slo");
        request.setQueryString(query + "&Signature=" + URLEncoder.encode(Base64.getEncoder().encodeToString(signature), StandardCharsets.UTF_8));
        assertTrue(authenticator.validLogoutRequest(request, null, logoutRequest, null));
        // Changing the first byte of the signature must make validation throw.
        signature[0]++;
        request.setQueryString(query + "&Signature=" + URLEncoder.encode(Base64.getEncoder().encodeToString(signature), StandardCharsets.UTF_8));
        assertThrows(SamlException.class, () -> authenticator.validLogoutRequest(request, null, logoutRequest, null));
    }

    @Test
    void followsTheSavedConfigAndMetadata() throws Exception {
        MockHttpServletRequest request = bound(new MockHttpServletRequest());
        // With SOAP as the only logout binding, sendLogoutRequest returns false.
        save(SsoAuthenticator.ENTITY_DESCRIPTOR_FILE_ID, idp.metadata().replaceFirst("HTTP-POST", "urn:oasis:names:tc:SAML:2.0:bindings:SOAP"));
        assertFalse(authenticator.sendLogoutRequest(request, new MockHttpServletResponse(), "alice"));

        // With disableSingleLogOut set, no logout request is sent and logout started by the
        // provider is not allowed.
        save(SsoAuthenticator.CONFIG_FILE_ID, config(true));
        assertFalse(authenticator.sendLogoutRequest(request, new MockHttpServletResponse(), "alice"));
        assertFalse(authenticator.allowExternalLogout());
        // A changed service-provider issuer appears in the very next SAMLRequest, so saved
        // configuration takes effect without a restart.
        save(SsoAuthenticator.CONFIG_FILE_ID, config(true).replace("\"sso-plugin\"", "\"sso-plugin-2\""));
        assertTrue(xml(authenticator.authenticationButtonDefinition().getPostParameters().get("SAMLRequest")).contains(">sso-plugin-2<"));
    }
}
