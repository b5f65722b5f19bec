/*
 * Builds, signs and encodes the service provider's outgoing SAML 2.0 messages, and decodes and
 * checks the identity provider's incoming ones, all through OpenSAML. A static block initializes
 * OpenSAML and a shared parser pool once, when the class loads. An instance holds the SP entity ID
 * and assertion consumer URL, the IdP entity ID and endpoints, and one verifying credential per
 * IdP certificate; fromMetadata fills these from an IdP metadata document. Outgoing messages pass
 * through prepare and then encode, which marshals, signs, DEFLATEs and Base64-encodes as asked.
 * Incoming ones pass through decode, which inflates when needed and unmarshals to the expected
 * type, and then the validate methods check status, signatures, addressing and time bounds.
 * setSPKeys must be called before encode can sign.
 */
package com.valdador.sso.authenticator.configuration.saml;

import com.coveo.saml.SamlException;
import com.coveo.saml.SamlLogoutResponse;
import com.coveo.saml.SamlResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.joda.time.DateTime;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.RequestAbstractType;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusMessage;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.SecurityException;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.crypto.XMLSigningUtil;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

/**
 * The service provider's side of SAML 2.0: it writes AuthnRequests, LogoutRequests and LogoutResponses
 * (Base64 for HTTP-POST, DEFLATE and Base64 for HTTP-Redirect, signed with the SP key when one is set)
 * and reads and checks what the identity provider sends back.
 */
public class SamlClient {

    /**
     * One pool serves all instances and the static decode path, and parse works only after the
     * static block has called initialize on it.
     */
    private static final BasicParserPool PARSER_POOL = new BasicParserPool();

    static {
        try {
            // Registers the builder, marshaller and unmarshaller factories that build, encode and
            // unmarshall look up; without this those registry lookups find nothing.
            InitializationService.initialize();
            PARSER_POOL.initialize();
        } catch (InitializationException | ComponentInitializationException e) {
            // Thrown from a static initializer, this surfaces as ExceptionInInitializerError on
            // first use of the class, and later uses fail with NoClassDefFoundError.
            throw new IllegalStateException("Cannot initialize OpenSAML", e);
        }
    }

    private final String spEntityId;
    private final String assertionConsumerServiceUrl;
    private final String idpEntityId;
    private final String idpSingleSignOnUrl;
    private final String idpSingleLogoutUrl;
    /**
     * Kept in the given order; a signature is accepted when any one of these verifies it, so
     * metadata listing two certificates works with either of them.
     */
    private final List<Credential> idpCredentials = new ArrayList<>();
    /**
     * Stays null until setSPKeys; while it is null, encode writes unsigned messages even when sign
     * is true.
     */
    private Credential spCredential;

    public SamlClient(String spEntityId, String assertionConsumerServiceUrl, String idpEntityId, String idpSingleSignOnUrl,
                      String idpSingleLogoutUrl, List<X509Certificate> idpCertificates) {
        this.spEntityId = spEntityId;
        this.assertionConsumerServiceUrl = assertionConsumerServiceUrl;
        this.idpEntityId = idpEntityId;
        this.idpSingleSignOnUrl = idpSingleSignOnUrl;
        this.idpSingleLogoutUrl = idpSingleLogoutUrl;
        // Each certificate is wrapped without a private key, so these credentials can only verify.
        idpCertificates.forEach(certificate -> idpCredentials.add(new BasicX509Credential(certificate)));
    }

    public static SamlClient fromMetadata(String spEntityId, String assertionConsumerServiceUrl, Reader idpMetadata) throws SamlException {
        IDPSSODescriptor idp = readIdpDescriptor(idpMetadata);
        List<X509Certificate> certificates = new ArrayList<>();
        try {
            for (KeyDescriptor keyDescriptor : idp.getKeyDescriptors()) {
                // Any KeyDescriptor not marked for encryption counts as a signing key, including
                // one with no use given.
                if (keyDescriptor.getUse() != UsageType.ENCRYPTION) {
                    certificates.addAll(KeyInfoSupport.getCertificates(keyDescriptor.getKeyInfo()));
                }
            }
        } catch (CertificateException e) {
            throw new SamlException("Cannot read the identity provider's certificate", e);
        }
        // With no certificate, no signature could ever verify, so the metadata is refused at once.
        if (certificates.isEmpty()) {
            throw new SamlException("The identity provider's metadata holds no signing certificate");
        }
        // Only the first SingleLogoutService is used, whatever its binding; with none listed the
        // logout URL stays null.
        String singleLogoutUrl = idp.getSingleLogoutServices().isEmpty() ? null : idp.getSingleLogoutServices().get(0).getLocation();
        // readIdpDescriptor took the IDPSSODescriptor from an EntityDescriptor, so its parent
        // always casts to EntityDescriptor.
        return new SamlClient(spEntityId, assertionConsumerServiceUrl, ((EntityDescriptor) idp.getParent()).getEntityID(),
                singleSignOnUrl(idp), singleLogoutUrl, certificates);
    }

    /**
     * Must run before any message that should be signed; the certificate and key are expected to
     * form one pair.
     */
    public void setSPKeys(X509Certificate certificate, PrivateKey privateKey) {
        spCredential = new BasicX509Credential(certificate, privateKey);
    }

    /**
     * The request asks the IdP to answer with HTTP-POST to the ACS URL. It is always built
     * unsigned and undeflated, so the result is plain Base64 XML for an HTTP-POST form.
     */
    public SamlRequest getSamlRequest() throws SamlException {
        AuthnRequest request = build(AuthnRequest.DEFAULT_ELEMENT_NAME);
        prepare(request, idpSingleSignOnUrl);
        request.setAssertionConsumerServiceURL(assertionConsumerServiceUrl);
        request.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
        // The request ID is returned with the message so the caller can keep it and later pass it
        // as requestId, which the response's InResponseTo must match.
        return new SamlRequest(encode(request, false, false), request.getID());
    }

    public SamlRequest getLogoutRequest(String nameId, String sessionIndex, boolean sign, boolean deflate) throws SamlException {
        LogoutRequest request = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
        prepare(request, idpSingleLogoutUrl);
        NameID name = build(NameID.DEFAULT_ELEMENT_NAME);
        name.setValue(nameId);
        request.setNameID(name);
        // With a null session index, the request names no SessionIndex at all.
        if (sessionIndex != null) {
            SessionIndex index = build(SessionIndex.DEFAULT_ELEMENT_NAME);
            index.setSessionIndex(sessionIndex);
            request.getSessionIndexes().add(index);
        }
        return new SamlRequest(encode(request, sign, deflate), request.getID());
    }

    /**
     * Answers a LogoutRequest from the IdP: inResponseTo should carry that request's ID, and
     * statusCode a SAML status URI such as StatusCode.SUCCESS.
     */
    public String getSamlLogoutResponse(String statusCode, String statusMessage, String inResponseTo, boolean sign, boolean deflate)
            throws SamlException {
        LogoutResponse response = build(LogoutResponse.DEFAULT_ELEMENT_NAME);
        // prepare takes only request types, and a LogoutResponse is a status response, so the same
        // header fields are set here by hand.
        response.setID(newId());
        response.setIssueInstant(new DateTime());
        response.setDestination(idpSingleLogoutUrl);
        response.setIssuer(issuer());
        response.setInResponseTo(inResponseTo);
        response.setStatus(status(statusCode));
        if (statusMessage != null) {
            StatusMessage message = build(StatusMessage.DEFAULT_ELEMENT_NAME);
            message.setMessage(statusMessage);
            response.getStatus().setStatusMessage(message);
        }
        return encode(response, sign, deflate);
    }

    /**
     * The checks run in a fixed order: status, a single assertion, at least one signature, each
     * present signature, InResponseTo, Destination, audience, then the time window. The first
     * check that fails throws a SamlException, and an assertion comes back only after all of them
     * pass.
     */
    public SamlResponse decodeAndValidateSamlResponse(String encodedResponse, String requestId, String method) throws SamlException {
        Response response = decode(encodedResponse, Response.class);
        if (!StatusCode.SUCCESS.equals(response.getStatus().getStatusCode().getValue())) {
            throw new SamlException("The identity provider refused the sign-in: " + response.getStatus().getStatusCode().getValue());
        }
        // Encrypted assertions are kept apart from getAssertions in OpenSAML, so a response
        // carrying only an EncryptedAssertion fails here.
        if (response.getAssertions().size() != 1) {
            throw new SamlException("The SAML response must hold exactly one assertion");
        }
        Assertion assertion = response.getAssertions().get(0);
        // One signature on either level is enough; when both are present, both must verify.
        if (!response.isSigned() && !assertion.isSigned()) {
            throw new SamlException("Neither the SAML response nor its assertion is signed");
        }
        if (response.isSigned()) {
            validateSignature(response.getSignature());
        }
        if (assertion.isSigned()) {
            validateSignature(assertion.getSignature());
        }
        // A null requestId skips this check, so responses that answer no known request are
        // accepted then.
        if (requestId != null && !requestId.equals(response.getInResponseTo())) {
            throw new SamlException("The SAML response does not answer request " + requestId);
        }
        // A missing Destination passes, and a present one must equal the ACS URL character for
        // character.
        if (response.getDestination() != null && !response.getDestination().equals(assertionConsumerServiceUrl)) {
            throw new SamlException("The SAML response is meant for " + response.getDestination());
        }
        Conditions conditions = assertion.getConditions();
        // Every AudienceRestriction must list the SP entity ID, and missing conditions or an empty
        // list are refused. Example with SP "sp": restrictions [{a, sp}, {sp}] pass, while [{sp},
        // {b}] fail on the second.
        if (conditions == null || conditions.getAudienceRestrictions().isEmpty() || !conditions.getAudienceRestrictions().stream()
                .allMatch(restriction -> restriction.getAudiences().stream().anyMatch(audience -> spEntityId.equals(audience.getAudienceURI())))) {
            throw new SamlException("The SAML assertion is not meant for " + spEntityId);
        }
        DateTime now = new DateTime();
        // NotBefore is inclusive and NotOnOrAfter exclusive: with NotOnOrAfter at 10:00:00, the
        // assertion passes at 09:59:59 and fails at 10:00:00.
        if (conditions.getNotBefore() != null && now.isBefore(conditions.getNotBefore())
                || conditions.getNotOnOrAfter() != null && !now.isBefore(conditions.getNotOnOrAfter())) {
            throw new SamlException("The SAML assertion is not valid now");
        }
        return new SamlResponse(assertion);
    }

    /**
     * Only decodes; validateSamlLogoutRequest must run before the request is acted on.
     */
    public LogoutRequest decodeSamlLogoutRequest(String encodedRequest) throws SamlException {
        return decode(encodedRequest, LogoutRequest.class);
    }

    /** The query string is the one the request came with: HTTP-Redirect carries the signature there rather than in the message. */
    public void validateSamlLogoutRequest(LogoutRequest request, String encodedRequest, String queryString) throws SamlException {
        if (request.getIssuer() == null || !idpEntityId.equals(request.getIssuer().getValue())) {
            throw new SamlException("The logout request was not issued by the identity provider");
        }
        // An XML signature inside the message is checked first. An unsigned message must instead
        // carry an HTTP-Redirect query signature, so a request with neither is refused.
        if (request.isSigned()) {
            validateSignature(request.getSignature());
        } else {
            validateQuerySignature(encodedRequest, queryString);
        }
        // A request with no NotOnOrAfter never expires here.
        if (request.getNotOnOrAfter() != null && !new DateTime().isBefore(request.getNotOnOrAfter())) {
            throw new SamlException("The logout request has expired");
        }
    }

    public SamlLogoutResponse decodeAndValidateSamlLogoutResponse(String encodedResponse, String requestId) throws SamlException {
        LogoutResponse response = decode(encodedResponse, LogoutResponse.class);
        if (requestId != null && !requestId.equals(response.getInResponseTo())) {
            throw new SamlException("The logout response does not answer request " + requestId);
        }
        // A signature is checked only when the response carries one.
        if (response.isSigned()) {
            validateSignature(response.getSignature());
        }
        // The status is handed on without checking whether it reports success.
        return new SamlLogoutResponse(response.getStatus());
    }

    /** Writes a message, signed with the SP key when asked and one is set, DEFLATEd for HTTP-Redirect, then Base64. */
    public String encode(SignableSAMLObject message, boolean sign, boolean deflate) throws SamlException {
        try {
            // A Signature is attached only when sign is true and an SP credential is set. It uses
            // RSA-SHA256 with exclusive canonicalization and no comments.
            if (sign && spCredential != null) {
                Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
                signature.setSigningCredential(spCredential);
                signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
                signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
                message.setSignature(signature);
            }
            // Marshalling comes first because Signer.signObject computes the signature over the
            // DOM that the marshaller produced.
            Element element = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(message).marshall(message);
            // Tests the message rather than the sign flag, so a Signature the caller set on the
            // message beforehand is computed too.
            if (message.getSignature() != null) {
                Signer.signObject(message.getSignature());
            }
            // Serialized only after signing, so the text carries the computed SignatureValue.
            byte[] xml = SerializeSupport.nodeToString(element).getBytes(StandardCharsets.UTF_8);
            if (deflate) {
                ByteArrayOutputStream deflated = new ByteArrayOutputStream();
                // nowrap true gives raw DEFLATE with no zlib header or checksum, matching the
                // Inflater(true) in decode. Closing the stream finishes the deflater, so the last
                // block is flushed before toByteArray.
                try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
                    out.write(xml);
                }
                xml = deflated.toByteArray();
            }
            // The basic encoder adds no line breaks; any URL encoding for a query string is left
            // to the caller.
            return Base64.getEncoder().encodeToString(xml);
        } catch (MarshallingException | SignatureException | IOException e) {
            throw new SamlException("Cannot write the SAML message", e);
        }
    }

    /** Reads a Base64 message of either binding: HTTP-Redirect messages are DEFLATEd first. */
    public static <T extends XMLObject> T decode(String encoded, Class<T> type) throws SamlException {
        // A null message becomes a SamlException rather than a NullPointerException further down.
        if (encoded == null) {
            throw new SamlException("No SAML message");
        }
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped form values decode. Bad input raises IllegalArgumentException, which is
            // caught below.
            byte[] bytes = Base64.getMimeDecoder().decode(encoded);
            InputStream xml = new ByteArrayInputStream(bytes);
            // Plain XML starts with '<' once leading whitespace is trimmed, while DEFLATEd bytes
            // are treated as compressed and inflated. So HTTP-POST and HTTP-Redirect values share
            // this one entry point.
            if (new String(bytes, StandardCharsets.UTF_8).trim().startsWith("<")) {
                return read(xml, type);
            }
            return read(new InflaterInputStream(xml, new Inflater(true)), type);
        } catch (IllegalArgumentException e) {
            throw new SamlException("Cannot decode the SAML message", e);
        }
    }

    /**
     * The cast goes unchecked: if the caller's T does not fit the element name, the
     * ClassCastException appears at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public static <T extends XMLObject> T build(QName name) {
        return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    public static Status status(String statusCode) {
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        code.setValue(statusCode);
        status.setStatusCode(code);
        return status;
    }

    /**
     * SAML IDs are xsd:ID values, which may not start with a digit as a UUID string can, so an
     * underscore leads.
     */
    public static String newId() {
        return "_" + UUID.randomUUID();
    }

    /**
     * The root element must be an EntityDescriptor; any other root fails in unmarshall with its
     * type message.
     */
    static IDPSSODescriptor readIdpDescriptor(Reader metadata) throws SamlException {
        try {
            IDPSSODescriptor idp = unmarshall(PARSER_POOL.parse(metadata).getDocumentElement(), EntityDescriptor.class)
                    .getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
            if (idp == null) {
                throw new SamlException("The metadata holds no identity provider");
            }
            return idp;
        } catch (XMLParserException e) {
            throw new SamlException("Cannot read the identity provider's metadata", e);
        }
    }

    /**
     * Takes the first SSO service with the HTTP-POST binding. With none, the result is null, and
     * getSamlRequest then sets a null destination.
     */
    static String singleSignOnUrl(IDPSSODescriptor idp) {
        return idp.getSingleSignOnServices().stream()
                .filter(service -> SAMLConstants.SAML2_POST_BINDING_URI.equals(service.getBinding()))
                .map(SingleSignOnService::getLocation)
                .findFirst()
                .orElse(null);
    }

    private static <T extends XMLObject> T read(InputStream xml, Class<T> type) throws SamlException {
        try {
            return unmarshall(PARSER_POOL.parse(xml).getDocumentElement(), type);
        } catch (XMLParserException e) {
            throw new SamlException("Cannot read the SAML message", e);
        }
    }

    private static <T extends XMLObject> T unmarshall(Element element, Class<T> type) throws SamlException {
        // The factory gives null for an element with no registered unmarshaller; that case is
        // folded into the type check below.
        Unmarshaller unmarshaller = XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(element);
        try {
            XMLObject object = unmarshaller == null ? null : unmarshaller.unmarshall(element);
            // isInstance(null) is false, so a missing unmarshaller also ends in the "Expected a
            // SAML" message.
            if (!type.isInstance(object)) {
                throw new SamlException("Expected a SAML " + type.getSimpleName() + ", got " + element.getLocalName());
            }
            return type.cast(object);
        } catch (UnmarshallingException e) {
            throw new SamlException("Cannot read the SAML message", e);
        }
    }

    private void validateSignature(Signature signature) throws SamlException {
        try {
            // The profile check requires the signature to reference the element that carries it,
            // by ID, and limits the transforms; only then is the cryptographic check done.
            new SAMLSignatureProfileValidator().validate(signature);
        } catch (SignatureException e) {
            throw new SamlException("The signature does not follow the SAML profile", e);
        }
        // The first credential that verifies ends the search; with no credentials the loop does
        // nothing and the method throws.
        for (Credential credential : idpCredentials) {
            try {
                SignatureValidator.validate(signature, credential);
                return;
            } catch (SignatureException e) {
                // try the identity provider's next certificate
            }
        }
        throw new SamlException("The signature does not match the identity provider's certificate");
    }

    // The signed octets are SAMLRequest, RelayState and SigAlg as they stand, still URL-encoded, in the query string.
    private void validateQuerySignature(String encodedRequest, String queryString) throws SamlException {
        // Keyed by parameter name, with the whole raw name=value pair as the value, still
        // URL-encoded as the signature needs. A repeated name keeps its last pair.
        Map<String, String> parameters = new HashMap<>();
        for (String parameter : String.valueOf(queryString).split("&")) {
            parameters.put(parameter.split("=", 2)[0], parameter);
        }
        // The query's SAMLRequest, once URL-decoded, must equal the message that was decoded, so
        // the signature checked belongs to the request being validated.
        if (!parameters.containsKey("SAMLRequest") || !parameters.containsKey("SigAlg") || !parameters.containsKey("Signature")
                || !encodedRequest.equals(queryValue(parameters.get("SAMLRequest")))) {
            throw new SamlException("The logout request is not signed");
        }
        // The binding fixes this order, whatever the query order, and RelayState is included only
        // when present. Example: "SigAlg=a&SAMLRequest=r&Signature=s" signs
        // "SAMLRequest=r&SigAlg=a".
        byte[] signedContent = Stream.of("SAMLRequest", "RelayState", "SigAlg").filter(parameters::containsKey).map(parameters::get)
                .collect(Collectors.joining("&")).getBytes(StandardCharsets.UTF_8);
        // The Signature value is URL-decoded first, then Base64-decoded.
        byte[] signature = Base64.getMimeDecoder().decode(queryValue(parameters.get("Signature")));
        for (Credential credential : idpCredentials) {
            try {
                // The SigAlg URI picks the algorithm. A false result, or a SecurityException such
                // as an unknown algorithm, moves on to the next credential.
                if (XMLSigningUtil.verifyWithURI(credential, queryValue(parameters.get("SigAlg")), signature, signedContent)) {
                    return;
                }
            } catch (SecurityException e) {
                // try the identity provider's next certificate
            }
        }
        throw new SamlException("The signature does not match the identity provider's certificate");
    }

    /**
     * Returns the decoded text after the first '='; a pair with no '=' gives index -1, so the
     * whole pair is decoded, e.g. "SigAlg" yields "SigAlg".
     */
    private static String queryValue(String parameter) {
        return URLDecoder.decode(parameter.substring(parameter.indexOf('=') + 1), StandardCharsets.UTF_8);
    }

    /**
     * Shared request header: a fresh ID, the current time, the destination and the SP as issuer.
     */
    private void prepare(RequestAbstractType request, String destination) {
        request.setID(newId());
        request.setIssueInstant(new DateTime());
        request.setDestination(destination);
        request.setIssuer(issuer());
    }

    private Issuer issuer() {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(spEntityId);
        return issuer;
    }
}
