// Stand-in for a SAML 2.0 identity provider (a sign-in service, not rebuilt): it signs in whoever types a name,
// with the attributes typed beside it, and answers single logout. Its key pair is the "idp" entry of idp.p12.
package stubs.idp;

import com.coveo.saml.BrowserUtils;
import com.coveo.saml.SamlException;
import com.valdador.sso.authenticator.configuration.saml.SamlClient;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import static stubs.host.PlatformController.escape;
import static stubs.host.PlatformController.page;

@Controller
@RequestMapping("/idp")
public class SamlIdentityProvider {

    public static final String KEY_STORE = "/idp.p12";
    public static final String KEY_STORE_PASSWORD = "changeit";

    private final String entityId;
    private final String pluginSingleLogoutUrl;
    private final X509Certificate certificate;
    private final SamlClient client;

    public SamlIdentityProvider(@Value("http://localhost:${host.port:8080}") String hostUrl) throws IOException, GeneralSecurityException {
        entityId = hostUrl + "/idp";
        pluginSingleLogoutUrl = hostUrl + "/sso/slo";
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        certificate = (X509Certificate) keyStore.getCertificate("idp");
        // Seen from here the plug-in is the peer: what the IdP sends is issued by it and signed with its key.
        client = new SamlClient(entityId, null, null, null, pluginSingleLogoutUrl, List.of());
        client.setSPKeys(certificate, (PrivateKey) keyStore.getKey("idp", KEY_STORE_PASSWORD.toCharArray()));
    }

    @GetMapping(value = "/metadata", produces = "application/xml")
    @ResponseBody
    public String metadata() throws GeneralSecurityException {
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + entityId + "\">"
                + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
                + Base64.getEncoder().encodeToString(certificate.getEncoded())
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:SingleLogoutService Binding=\"" + SAMLConstants.SAML2_POST_BINDING_URI + "\" Location=\"" + entityId + "/slo\"/>"
                + "<md:SingleSignOnService Binding=\"" + SAMLConstants.SAML2_POST_BINDING_URI + "\" Location=\"" + entityId + "/sso\"/>"
                + "</md:IDPSSODescriptor></md:EntityDescriptor>";
    }

    @PostMapping("/sso")
    public void signIn(@RequestParam("SAMLRequest") String samlRequest, @RequestParam(value = "RelayState", required = false) String relayState,
                       @RequestParam(required = false) String user, @RequestParam(required = false) String attributes,
                       HttpServletResponse response) throws IOException, SamlException {
        if (user == null) {
            page(response, "Identity provider sign-in", "<form method=\"post\" action=\"/idp/sso\">"
                    + "<input type=\"hidden\" name=\"SAMLRequest\" value=\"" + escape(samlRequest) + "\">"
                    + (relayState == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\"" + escape(relayState) + "\">")
                    + "<p>User name <input name=\"user\"></p><p>Attributes, one name=value a line<br><textarea name=\"attributes\"></textarea></p>"
                    + "<button>Sign in</button></form>");
            return;
        }
        Map<String, List<String>> attributeValues = new LinkedHashMap<>();
        for (String line : String.valueOf(attributes).split("\\R")) {
            if (line.contains("=")) {
                attributeValues.computeIfAbsent(line.substring(0, line.indexOf('=')).trim(), name -> new ArrayList<>())
                        .add(line.substring(line.indexOf('=') + 1).trim());
            }
        }
        Map<String, String> values = new HashMap<>();
        values.put("SAMLResponse", signedResponse(samlRequest, user, attributeValues));
        if (relayState != null) {
            values.put("RelayState", relayState);
        }
        // The answer goes to whatever assertion consumer URL the request names, because this stub
        // holds no service-provider metadata to check it against. A real identity provider checks
        // that URL against the registered service provider.
        BrowserUtils.postUsingBrowser(SamlClient.decode(samlRequest, AuthnRequest.class).getAssertionConsumerServiceURL(), response, values);
    }

    @RequestMapping("/slo")
    public void singleLogout(@RequestParam(value = "SAMLRequest", required = false) String samlRequest,
                             @RequestParam(value = "SAMLResponse", required = false) String samlResponse,
                             @RequestParam(value = "RelayState", required = false) String relayState,
                             HttpServletResponse response) throws IOException, SamlException {
        if (samlRequest == null) {
            LogoutResponse logoutResponse = SamlClient.decode(samlResponse, LogoutResponse.class);
            page(response, "Identity provider: logout answered", escape(logoutResponse.getStatus().getStatusCode().getValue()));
            return;
        }
        Map<String, String> values = new HashMap<>();
        values.put("SAMLResponse", logoutResponse(samlRequest));
        if (relayState != null) {
            values.put("RelayState", relayState);
        }
        // The logout answer always goes to the fixed plug-in URL, not to a location taken from
        // service-provider metadata as a real identity provider would use.
        BrowserUtils.postUsingBrowser(pluginSingleLogoutUrl, response, values);
    }

    @GetMapping("/logout")
    public void startLogout(@RequestParam String user, HttpServletResponse response) throws IOException, SamlException {
        BrowserUtils.postUsingBrowser(pluginSingleLogoutUrl, response, Map.of("SAMLRequest", logoutRequest(user)));
    }

    /** A signed Response to an AuthnRequest (Base64, either binding), for the user and attributes given. */
    public String signedResponse(String samlRequest, String user, Map<String, List<String>> attributes) throws SamlException {
        AuthnRequest request = SamlClient.decode(samlRequest, AuthnRequest.class);
        DateTime now = new DateTime();
        Response response = SamlClient.build(Response.DEFAULT_ELEMENT_NAME);
        response.setID(SamlClient.newId());
        response.setIssueInstant(now);
        response.setInResponseTo(request.getID());
        response.setDestination(request.getAssertionConsumerServiceURL());
        response.setIssuer(issuer());
        response.setStatus(SamlClient.status(StatusCode.SUCCESS));

        Assertion assertion = SamlClient.build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID(SamlClient.newId());
        assertion.setIssueInstant(now);
        assertion.setIssuer(issuer());
        Subject subject = SamlClient.build(Subject.DEFAULT_ELEMENT_NAME);
        NameID nameId = SamlClient.build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(user);
        subject.setNameID(nameId);
        assertion.setSubject(subject);
        Conditions conditions = SamlClient.build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now);
        conditions.setNotOnOrAfter(now.plusMinutes(5));
        AudienceRestriction audienceRestriction = SamlClient.build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        Audience audience = SamlClient.build(Audience.DEFAULT_ELEMENT_NAME);
        audience.setAudienceURI(request.getIssuer().getValue());
        audienceRestriction.getAudiences().add(audience);
        conditions.getAudienceRestrictions().add(audienceRestriction);
        assertion.setConditions(conditions);
        AuthnStatement authnStatement = SamlClient.build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        authnStatement.setAuthnInstant(now);
        authnStatement.setSessionIndex(SamlClient.newId());
        assertion.getAuthnStatements().add(authnStatement);
        AttributeStatement attributeStatement = SamlClient.build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        attributes.forEach((name, values) -> {
            Attribute attribute = SamlClient.build(Attribute.DEFAULT_ELEMENT_NAME);
            attribute.setName(name);
            for (String value : values) {
                XSString text = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
                        .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
                text.setValue(value);
                attribute.getAttributeValues().add(text);
            }
            attributeStatement.getAttributes().add(attribute);
        });
        assertion.getAttributeStatements().add(attributeStatement);
        response.getAssertions().add(assertion);
        return client.encode(response, true, false);
    }

    /** A signed LogoutResponse (HTTP-POST) to the plug-in's LogoutRequest, of either binding. */
    public String logoutResponse(String samlRequest) throws SamlException {
        LogoutRequest request = client.decodeSamlLogoutRequest(samlRequest);
        // Always answers SUCCESS, because this stub keeps no sessions to end. A real identity
        // provider would end the user's session and could report partial or failed logout.
        return client.getSamlLogoutResponse(StatusCode.SUCCESS, null, request.getID(), true, false);
    }

    /** A signed LogoutRequest (HTTP-POST) for the user, as the IdP sends when logout starts there. */
    public String logoutRequest(String user) throws SamlException {
        return client.getLogoutRequest(user, null, true, false).getEncodedSamlRequest();
    }

    private Issuer issuer() {
        Issuer issuer = SamlClient.build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(entityId);
        return issuer;
    }
}
