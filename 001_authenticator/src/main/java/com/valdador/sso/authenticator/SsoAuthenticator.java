/*
 * Connects the login service to a SAML identity provider as a pluggable authenticator, covering
 * sign-on, single logout in both directions, post-login redirects and user-creation settings. A
 * SAML client is built lazily from the current configuration and rebuilt whenever the
 * configuration manager returns a different configuration object. Sign-on is a round trip: the
 * login button posts a request whose ID is stored in the HTTP session, and the returned response
 * is validated against that stored ID before attributes are read. After login, the IdP session
 * index is saved in the session so a later logout request can name it. Logout messages use the
 * HTTP-POST binding or a redirect, depending on the IdP's single-logout configuration.
 */
package com.valdador.sso.authenticator;

import com.coveo.saml.BrowserUtils;
import com.coveo.saml.SamlException;
import com.coveo.saml.SamlLogoutResponse;
import com.coveo.saml.SamlResponse;
import com.valdador.pwfl.administration.authentication.AuthenticationInterceptorService;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.CustomRedirectInfo;
import com.valdador.pwfl.security.RedirectEvent;
import com.valdador.pwfl.security.SSOLogoutStatusCode;
import com.valdador.pwfl.security.SSORedirectType;
import com.valdador.pwfl.security.UserCreationStrategyDuringAuthentication;
import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifier;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.sso.authenticator.configuration.ConfigurationDto;
import com.valdador.sso.authenticator.configuration.ConfigurationManager;
import com.valdador.sso.authenticator.configuration.PostAuthHandlersConfigDto;
import com.valdador.sso.authenticator.configuration.PostAuthHandlersManager;
import com.valdador.sso.authenticator.configuration.extraverifiers.ExtraAuthVerifiersFactory;
import com.valdador.sso.authenticator.configuration.redirections.ConfigCustomRedirect;
import com.valdador.sso.authenticator.configuration.saml.KeyStoreConfigDto;
import com.valdador.sso.authenticator.configuration.saml.SamlClient;
import com.valdador.sso.authenticator.configuration.saml.SamlHelper;
import com.valdador.sso.authenticator.configuration.saml.SamlRequest;
import com.valdador.sso.authenticator.exception.SsoConfigurationMissingException;
import com.valdador.sso.authenticator.exception.UnsupportedAuthenticationSolutionException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SsoAuthenticator implements Authenticator {

	private static final Logger log = LoggerFactory.getLogger(SsoAuthenticator.class);

	public static final String CONFIG_FILE_ID = "SSO Config";
	public static final String ENTITY_DESCRIPTOR_FILE_ID = "Entity Descriptor";
	public static final String POST_AUTH_HANDLERS = "Post auth handlers";
	/**
	 * Session attribute holding the IdP session index, written by afterSuccessLogIn and read by
	 * sendLogoutRequest.
	 */
	private static final String SSO_SESSION_INDEX_KEY = "SSOSessionIndex";
	/**
	 * Parameter name used both to send and to read back the Base64-encoded request ID.
	 */
	private static final String RELAY_STATE_KEY = "RelayState";
	/**
	 * Session attribute written by generatePostParameters and required by getSamlResponse to
	 * validate the login response.
	 */
	private static final String SSO_REQUEST_ID_KEY = "SSORequestId";

	/**
	 * Set once in init, after injection, and used for the button labels.
	 */
	private Translator translator;

	@Autowired
	private ConfigurationManager configurationManager;

	@Autowired
	private PostAuthHandlersManager postAuthHandlersManager;

	@Autowired
	private SamlHelper samlHelper;

	@Autowired
	private ExtraAuthVerifiersFactory extraAuthVerifiersFactory;

	@Autowired
	private AuthenticationInterceptorService authenticationInterceptorService;

	/**
	 * Cached client and the configuration object it was built from; getClient compares the two to
	 * decide whether to rebuild.
	 */
	private SamlClient client;
	private ConfigurationDto clientConfiguration;
	/**
	 * Lazily filled by getExtraAuthVerifiers.
	 */
	private List<ExtraAuthVerifier> extraAuthVerifiers;

	@PostConstruct
	private void init() {
		translator = Translators.get(SsoAuthenticator.class);
	}

	private SamlClient getClient() throws SamlException {
		// A saved configuration (or metadata) is a new ConfigurationDto: the client is built again from it.
		if (client == null || clientConfiguration != configurationManager.getConfiguration()) {
			clientConfiguration = configurationManager.getConfiguration();
			client = SamlClient.fromMetadata(configurationManager.getConfiguration().getSamlConfig().getIssuer(),
					configurationManager.getConfiguration().getSamlConfig().getAssertionConsumerServiceURL(),
					samlHelper.getIdPCertificateReader());
			// Service-provider keys are attached only when every keystore field is filled;
			// otherwise the client is used without them.
			KeyStoreConfigDto keyStoreConfig = configurationManager.getConfiguration().getKeyStore();
			if (isKeyStoreConfigured(keyStoreConfig)) {
				PrivateKey privateKey = samlHelper.getPrivateKeyFromKeyStore(keyStoreConfig);
				X509Certificate cer = samlHelper.getX509FromKeyStore(keyStoreConfig);
				client.setSPKeys(cer, privateKey);
			}
		}

		return client;
	}

	private boolean isKeyStoreConfigured(KeyStoreConfigDto keyStoreConfig) {
		// All four values must be non-blank; a keystore with an empty private-key password counts
		// as not configured.
		return keyStoreConfig != null && StringUtils.isNotBlank(keyStoreConfig.getKeyStorePath()) &&
				StringUtils.isNotBlank(keyStoreConfig.getKeyStorePassword()) &&
				StringUtils.isNotBlank(keyStoreConfig.getAlias()) &&
				StringUtils.isNotBlank(keyStoreConfig.getPrivateKeyPassword());

	}

	@Override
	public String getName() {
		// Throws SsoConfigurationMissingException when the configuration or its solution is
		// absent, so the name is never read from a null value.
		validateSsoConfiguration();
		return configurationManager.getConfiguration().getSolution().name();
	}

	@Override
	public AuthenticationResult authenticate(final HttpServletRequest request) {
		// Any failure, whether missing configuration, a missing session request ID or an invalid
		// signature, is logged and reported as a failed result with no user name.
		try {
			validateSsoConfiguration();
			SamlResponse samlResponse = getSamlResponse(request);
			// The NameID of the validated assertion becomes the authenticated user name; the
			// assertion's attributes travel with it as a name-to-values map.
			String userName = samlResponse.getNameID();
			AuthenticationResult authenticationResult = new AuthenticationResult(true, userName);
			authenticationResult.setAttributes(
					extractSamlAttributes(samlResponse.getAssertion().getAttributeStatements()));
			return authenticationResult;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new AuthenticationResult(false, null);
		}
	}

	@Override
	public AuthenticationButton authenticationButtonDefinition() {
		// No button is offered when SSO is unconfigured or inactive.
		if (configurationManager.getConfiguration() == null || !configurationManager.getConfiguration().isActive()) {
			return null;
		}

		String providerSsoUrl = null;
		Map<String, String> postParameters = null;
		try {
			// Builds or refreshes the client first, so configuration and certificate errors fall
			// into the catch and yield the error button instead of a broken one.
			getClient();
			providerSsoUrl = samlHelper.getIdPSingleLogInUrl();
			// Also stores the new request ID in the session, so displaying the button starts the
			// login round trip.
			postParameters = generatePostParameters();
			return AuthenticationButton.builder()
					.name(translator.getMessage("sso.authenticator.buttonName", new Object[]{getName()}))
					.redirectType(SSORedirectType.POST)
					.url(providerSsoUrl)
					.autoLogin(configurationManager.getConfiguration().isAutoLogin())
					.postParameters(postParameters)
					.styles(buttonStyles())
					.build();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return generateErrorButton();
		}
	}

	@Nullable
	@Override
	public UserCreationStrategyDuringAuthentication getUserCreationStrategyDuringAuthentication() {
		PostAuthHandlersConfigDto postAuthHandlersConfiguration = postAuthHandlersManager.getPostAuthHandlersConfiguration();
		if (postAuthHandlersConfiguration == null) {
			return null;
		}
		String createUserFromDataSourceId = postAuthHandlersConfiguration.getCreateUserFromDataSourceId();
		if (StringUtils.isBlank(createUserFromDataSourceId)) {
			return null;
		}
		String defaultGroupNames = postAuthHandlersConfiguration.getDefaultGroupNames();
		// Group names are separated by semicolons: "Admins;Users" gives ["Admins", "Users"]; a
		// null value gives an empty list.
		List<String> defaultGroupNamesList = defaultGroupNames != null
				? Arrays.asList(defaultGroupNames.split(";"))
				: new ArrayList<>();

		return new UserCreationStrategyDuringAuthentication(createUserFromDataSourceId, defaultGroupNamesList);
	}


	@Override
	public String getLogoutRequest(HttpServletRequest request) {
		return request.getParameter("SAMLRequest");
	}

	@Override
	public boolean validLogoutRequest(HttpServletRequest request, HttpServletResponse response,
									  String encodedRequest, String userName) throws Exception {
		// Decoding and validation both run on the client; a validation failure propagates as an
		// exception instead of returning false.
		LogoutRequest decodedRequest = getClient().decodeSamlLogoutRequest(encodedRequest);
		getClient().validateSamlLogoutRequest(decodedRequest, encodedRequest, request.getQueryString());

		return true;
	}

	@Override
	public String getNameIdFromLogoutRequest(String encodedRequest) throws Exception {
		LogoutRequest decodedRequest = getClient().decodeSamlLogoutRequest(encodedRequest);

		return decodedRequest.getNameID().getValue();
	}

	@Override
	public String getLogoutResponse(HttpServletRequest request) {
		return request.getParameter("SAMLResponse");
	}

	@Override
	public boolean validLogoutResponse(HttpServletRequest request, HttpServletResponse response,
									   String logoutResponse) throws Exception {
		// Null when the response carries no RelayState, and that null is passed on as the expected
		// request ID.
		String requestId = getRequestIdFromRelayState(request);
		SamlLogoutResponse logoutResponseStatus = getClient().decodeAndValidateSamlLogoutResponse(logoutResponse,
				requestId);

		if (logoutResponseStatus.isNotValid()) {
			log.error("SSO Logout Response is invalid: {}", logoutResponseStatus.getMessage());
			return false;
		}

		return true;
	}

	@Override
	public void sendLogoutResponse(HttpServletRequest request, HttpServletResponse response,
			String logoutRequest, SSOLogoutStatusCode status) throws Exception {

		SamlHelper.SingleLogoutConfig singleLogoutConfig = samlHelper.getIdPSingleLogOutConfig();

		// For the HTTP-POST binding, the response is posted from the browser; any other binding is
		// sent as a redirect with the response in the query string.
		if (singleLogoutConfig.method().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
			// The two branches get the in-response-to ID differently: here through the helper from
			// the raw request, below from the decoded request object.
			String requestId = samlHelper.getRequestIdParameter(logoutRequest);
			String encodedResponse = getClient()
					.getSamlLogoutResponse(status.toString(), null, requestId, true, false);

			Map<String, String> values = new HashMap<>();
			values.put("SAMLResponse", encodedResponse);
			BrowserUtils.postUsingBrowser(singleLogoutConfig.singleLogoutUrl(), response, values);
		} else {
			LogoutRequest logoutRequestObject = getClient().decodeSamlLogoutRequest(logoutRequest);
			String encodedResponse = getClient()
					.getSamlLogoutResponse(status.toString(), null, logoutRequestObject.getID(), false, true);

			String redirectUrl = singleLogoutConfig.singleLogoutUrl() + "?SAMLResponse="
					+ URLEncoder.encode(encodedResponse, "UTF-8");
			response.sendRedirect(redirectUrl);
		}
	}

	@Override
	public boolean sendLogoutRequest(HttpServletRequest request,
									 HttpServletResponse response,
									 String userName) throws Exception {

		// Returns false without contacting the IdP when single logout is disabled, when no
		// single-logout endpoint is configured, or when the binding is neither POST nor Redirect.
		if (configurationManager.getConfiguration().isDisableSingleLogOut()) {
			return false;
		}

		SamlHelper.SingleLogoutConfig singleLogOutConfig = samlHelper.getIdPSingleLogOutConfig();

		if (singleLogOutConfig == null) {
			log.warn("Single log out url for SSO not exist");
			return false;
		}

		log.info("Sending logout request to url: " + singleLogOutConfig.singleLogoutUrl());

		// The session index comes from afterSuccessLogIn; when it was never stored, null is passed
		// to the logout request.
		HttpSession session = request.getSession(false);
		String sessionIndex = (String)session.getAttribute(SSO_SESSION_INDEX_KEY);

		// The user name is passed back through the interceptors in reverse before logout, then
		// upper-cased for the NameID.
		userName = authenticationInterceptorService.runReverseBeforeSystemLogin(userName, LoginType.SSO);

		if (singleLogOutConfig.method().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
			SamlRequest logoutRequest = getClient().getLogoutRequest(userName.toUpperCase(),
					sessionIndex, true, false);
			String encodedRequest = logoutRequest.getEncodedSamlRequest();
			// The request ID travels as Base64 relay state so validLogoutResponse can recover it:
			// an ID "abc" becomes "YWJj".
			String relayState = Base64.getEncoder().encodeToString(logoutRequest.getRequestId().getBytes());

			Map<String, String> values = new HashMap<>();
			values.put("SAMLRequest", encodedRequest);
			if (StringUtils.isNotEmpty(relayState)) {
				values.put(RELAY_STATE_KEY, relayState);
			}

			BrowserUtils.postUsingBrowser(singleLogOutConfig.singleLogoutUrl(), response, values);
			return true;
		} else if (singleLogOutConfig.method().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
			SamlRequest logoutRequest = getClient().getLogoutRequest(userName.toUpperCase(),
					sessionIndex, false, true);
			String encodedRequest = logoutRequest.getEncodedSamlRequest();
			String relayState = Base64.getEncoder().encodeToString(logoutRequest.getRequestId().getBytes());

			// Both query values are URL-encoded because Base64 output can contain '+', '/' and
			// '='.
			String redirectUrl = singleLogOutConfig.singleLogoutUrl() +
					"?SAMLRequest=" + URLEncoder.encode(encodedRequest,
					StandardCharsets.UTF_8);

			if (StringUtils.isNotEmpty(relayState)) {
				redirectUrl = redirectUrl +
						"&" + RELAY_STATE_KEY + "=" + URLEncoder.encode(relayState, StandardCharsets.UTF_8);
			}

			response.sendRedirect(redirectUrl);
			return true;
		}

		return false;
	}

	@Override
	public boolean allowExternalLogout() {
		// Mirrors the single-logout switch checked at the start of sendLogoutRequest.
		return  !configurationManager.getConfiguration().isDisableSingleLogOut();
	}

	@Override
	public void afterSuccessLogIn(HttpServletRequest request) throws SamlException {

		String encodedResponse = request.getParameter("SAMLResponse");
		// The expected request ID here comes from the relay state, not from the session as in
		// getSamlResponse.
		String requestId = getRequestIdFromRelayState(request);
		SamlResponse response = getClient().decodeAndValidateSamlResponse(encodedResponse, requestId, "POST");

		// Only the first AuthnStatement's session index is kept; when there are none, nothing is
		// stored.
		if (CollectionUtils.isNotEmpty(response.getAssertion().getAuthnStatements())) {
			String sessionIndex = response.getAssertion().getAuthnStatements().get(0).getSessionIndex();
			request.getSession(false).setAttribute(SSO_SESSION_INDEX_KEY, sessionIndex);
		}
	}

	@Override
	public Map<RedirectEvent, CustomRedirectInfo> getRedirections() {
		// Only events with a configured redirect are put in the map; with no post-auth
		// configuration the map stays empty.
		Map<RedirectEvent, CustomRedirectInfo> map = new HashMap<>();

		PostAuthHandlersConfigDto postAuthHandlersConfiguration =
				postAuthHandlersManager.getPostAuthHandlersConfiguration();

		if (postAuthHandlersConfiguration == null) {
			return map;
		}

		CustomRedirectInfo authFailed = createRedirectInfo(
				postAuthHandlersConfiguration.getAuthenticationFailedRedirect());
		if (authFailed != null) {
			map.put(RedirectEvent.AUTHENTICATION_FAILED, authFailed);
		}

		CustomRedirectInfo manualLogout = createRedirectInfo(postAuthHandlersConfiguration.getManualLogOutRedirect());
		if (manualLogout != null) {
			map.put(RedirectEvent.MANUAL_LOGOUT, manualLogout);
		}

		CustomRedirectInfo automaticLogout = createRedirectInfo(
				postAuthHandlersConfiguration.getAutomaticLogOutRedirect());
		if (automaticLogout != null) {
			map.put(RedirectEvent.AUTOMATIC_LOGOUT, automaticLogout);
		}

		return map;
	}

	private CustomRedirectInfo createRedirectInfo(ConfigCustomRedirect config) {
		if (config == null) {
			return null;
		}
		// The plain value goes under the default-locale key; localized entries are added
		// afterwards, so one with the same key replaces it.
		Map<String, String> values = new HashMap<>();

		if (StringUtils.isNotBlank(config.getValue())) {
			values.put(CustomRedirectInfo.DEFAULT_LOCALE_KEY, config.getValue());
		}

		Map<String, String> localizedValues = config.getLocalizedValue();
		if (localizedValues != null && !localizedValues.isEmpty()) {
			localizedValues.forEach((key, value) -> {
				if (StringUtils.isBlank(key)) {
					// A blank locale key aborts the whole call, so getRedirections fails too.
					throw new IllegalArgumentException("Localized value for redirection cannot have an empty key");
				}
				values.put(key, value);
			});
		}

		return new CustomRedirectInfo(config.getRedirectType(), values);
	}

	@Override
	public List<ExtraAuthVerifier> getExtraAuthVerifiers() {
		// The list is built from the post-auth configuration on first use and reused afterwards;
		// it is rebuilt only while it is null or empty.
		if (CollectionUtils.isEmpty(extraAuthVerifiers)) {
			extraAuthVerifiers = extraAuthVerifiersFactory.generateExtraVerifiers(
					postAuthHandlersManager.getPostAuthHandlersConfiguration());
		}

		return extraAuthVerifiers;
	}

	private static Map<String, List<String>> extractSamlAttributes(List<AttributeStatement> attributeStatements) {
		// Attributes from every statement are flattened into one map keyed by name; a repeated
		// name merges its values, so "role"=[a] and "role"=[b] give "role"=[a, b].
		return attributeStatements.stream()
				.flatMap(as -> as.getAttributes().stream())
				.collect(Collectors.toMap(
						Attribute::getName,
						attr -> attr.getAttributeValues().stream()
								.map(v -> v.getDOM().getTextContent())
								.collect(Collectors.toList()),
						(a, b) -> {
							a.addAll(b);
							return a;
						}
				));
	}

	private AuthenticationButton generateErrorButton() {
		return AuthenticationButton.builder()
				.name(translator.getMessage("sso.authenticator.buttonNameError"))
				.styles(buttonErrorStyles())
				.build();

	}

	private Map<String, String> generatePostParameters() {
		validateSsoConfiguration();
		// Only SAML solutions are supported; any other solution throws
		// UnsupportedAuthenticationSolutionException.
		if (configurationManager.getConfiguration().getSolution().isSamlSolution()) {
			SamlRequest samlRequest = generateSamlRequest();

			String relayState = Base64.getEncoder().encodeToString(samlRequest.getRequestId().getBytes());
			// The raw ID is kept in the session so getSamlResponse can check the response against
			// what this session actually sent.
			SessionUtils.setSessionAttribute(SSO_REQUEST_ID_KEY, samlRequest.getRequestId());

			Map<String, String> parameters = new HashMap<>();
			parameters.put("SAMLRequest", samlRequest.getEncodedSamlRequest());
			parameters.put(RELAY_STATE_KEY, relayState);

			return parameters;
		}
		throw new UnsupportedAuthenticationSolutionException(configurationManager.getConfiguration().getSolution());
	}

	private SamlRequest generateSamlRequest() {
		try {
			return getClient().getSamlRequest();
		} catch (SamlException e) {
			// Wrapped unchecked so the caller's lambda-free builder path stays simple;
			// authenticationButtonDefinition catches it and shows the error button.
			throw new RuntimeException(e);
		}
	}

	private SamlResponse getSamlResponse(HttpServletRequest request) throws Exception {
		if (configurationManager.getConfiguration().getSolution().isSamlSolution()) {
			String encodedResponse = request.getParameter("SAMLResponse");
			// The request ID that counts is the one this session sent, not the one the relay state brings back
			String requestId = SessionUtils.findSessionAttribute(SSO_REQUEST_ID_KEY).map(String::valueOf)
					.orElseThrow(() -> new SamlException("No SAML request was sent from this session"));
			// Validation runs against the HTTP-POST binding, matching the POST redirect type of
			// the login button.
			return getClient().decodeAndValidateSamlResponse(encodedResponse, requestId, "POST");
		}
		throw new UnsupportedAuthenticationSolutionException(configurationManager.getConfiguration().getSolution());
	}

	// The relay state carries the Base64-encoded ID of the originating request
	private String getRequestIdFromRelayState(HttpServletRequest request) {
		String relayState = request.getParameter(RELAY_STATE_KEY);
		if (relayState == null) {
			return null;
		}

		// Decodes with the platform default charset, the same one used by getBytes when encoding;
		// malformed Base64 throws IllegalArgumentException.
		return new String(Base64.getDecoder().decode(relayState));
	}

	private void validateSsoConfiguration() {
		// Guard used by getName, authenticate and generatePostParameters before they read the
		// solution.
		if (configurationManager.getConfiguration() == null ||
				configurationManager.getConfiguration().getSolution() == null) {
			throw new SsoConfigurationMissingException();
		}
	}

	/**
	 * Inline CSS for the normal login button, passed through AuthenticationButton.styles.
	 */
	private Map<String, String> buttonStyles() {
		Map<String, String> styles = new HashMap<>();
		styles.put("color", "white");
		styles.put("background", "linear-gradient(#007dc1,#0073b2)");
		styles.put("border-color", "#004b75");

		return styles;
	}

	/**
	 * The error button has no URL or POST parameters, only a translated label and these red
	 * styles.
	 */
	private Map<String, String> buttonErrorStyles() {
		Map<String, String> styles = new HashMap<>();
		styles.put("color", "white");
		styles.put("background", "linear-gradient(#EB6262,#EF7272)");
		styles.put("border-color", "#FF2D2D");

		return styles;
	}
}
