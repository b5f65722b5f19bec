/*
 * Implements the platform Authenticator by passing each call to the SAML or OAuth protocol
 * handler, chosen by the protocol in the current configuration. Configuration comes from
 * ConfigurationManager. getName and authenticate first run validateSsoConfiguration, which throws
 * when the configuration is absent or an active one is incomplete. Parsing, validating and
 * answering logout requests always go to the SAML handler. Sending a logout request, the
 * external-logout policy, login and the after-login hook follow the active handler.
 * Post-authentication settings supply the user creation strategy, the custom redirects and the
 * extra verifiers, and the verifiers are built once and cached in a field.
 */
package com.valdador.sso.authenticator;

import com.coveo.saml.SamlException;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.CustomRedirectInfo;
import com.valdador.pwfl.security.RedirectEvent;
import com.valdador.pwfl.security.SSOLogoutStatusCode;
import com.valdador.pwfl.security.UserCreationStrategyDuringAuthentication;
import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifier;
import com.valdador.sso.authenticator.configuration.ConfigurationDto;
import com.valdador.sso.authenticator.configuration.ConfigurationManager;
import com.valdador.sso.authenticator.configuration.PostAuthHandlersConfigDto;
import com.valdador.sso.authenticator.configuration.PostAuthHandlersManager;
import com.valdador.sso.authenticator.configuration.SsoSolution;
import com.valdador.sso.authenticator.configuration.extraverifiers.ExtraAuthVerifiersFactory;
import com.valdador.sso.authenticator.configuration.redirections.ConfigCustomRedirect;
import com.valdador.sso.authenticator.exception.SsoConfigurationMissingException;
import com.valdador.sso.authenticator.handler.AuthenticationUiSupport;
import com.valdador.sso.authenticator.handler.OAuthAuthenticationHandler;
import com.valdador.sso.authenticator.handler.ProtocolAuthenticationHandler;
import com.valdador.sso.authenticator.handler.SamlAuthenticationHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SsoAuthenticator implements Authenticator {

    /**
     * Readable file id of the main SSO configuration; ConfigurationManager reads the file by this
     * id, and BeforeSaveConfigModifierProviderImpl matches it ignoring case.
     */
    public static final String CONFIG_FILE_ID = "SSO Config";
    public static final String ENTITY_DESCRIPTOR_FILE_ID = "Entity Descriptor";
    public static final String POST_AUTH_HANDLERS = "Post auth handlers";

    @Autowired
    private ConfigurationManager configurationManager;

    @Autowired
    private PostAuthHandlersManager postAuthHandlersManager;

    @Autowired
    private ExtraAuthVerifiersFactory extraAuthVerifiersFactory;

    @Autowired
    private SamlAuthenticationHandler samlAuthenticationHandler;

    @Autowired
    private OAuthAuthenticationHandler oauthAuthenticationHandler;

    @Autowired
    private AuthenticationUiSupport authenticationUiSupport;

    /**
     * Filled lazily by getExtraAuthVerifiers and then reused; an empty list counts as not built,
     * so it is generated again on the next call.
     */
    private List<ExtraAuthVerifier> extraAuthVerifiers;

    @Override
    public String getName() {
        // Validation runs first, so a missing configuration throws here instead of failing on the
        // next line; for OAuth the solution value is ignored.
        validateSsoConfiguration();
        ConfigurationDto configuration = configurationManager.getConfiguration();
        if (configuration.isOAuthAuthentication()) {
            return "OAuth";
        }
        return configuration.getSolution().name();
    }

    @Override
    public AuthenticationResult authenticate(HttpServletRequest request) {
        // Any failure, including a missing or invalid configuration, is logged and turned into an
        // unsuccessful result with no user instead of propagating.
        try {
            validateSsoConfiguration();
            return getActiveHandler().authenticate(request);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new AuthenticationResult(false, null);
        }
    }

    @Override
    public AuthenticationButton authenticationButtonDefinition() {
        // No button is offered when the configuration is missing or inactive; the second
        // getConfiguration call returns the same cached object.
        if (configurationManager.getConfiguration() == null || !configurationManager.getConfiguration().isActive()) {
            return null;
        }
        try {
            return getActiveHandler().buildButton();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Errors while building the handler's button are logged and replaced by the error
            // button from the UI support.
            return authenticationUiSupport.errorButton();
        }
    }

    @Nullable
    @Override
    public UserCreationStrategyDuringAuthentication getUserCreationStrategyDuringAuthentication() {
        PostAuthHandlersConfigDto config = postAuthHandlersManager.getPostAuthHandlersConfiguration();
        if (config == null) {
            return null;
        }
        // Null is returned when there is no post-auth config or its data source id is blank.
        String dsId = config.getCreateUserFromDataSourceId();
        if (StringUtils.isBlank(dsId)) {
            return null;
        }

        String defaultGroupNames = config.getDefaultGroupNames();
        // Names are split on semicolons and not trimmed; for example 'Admins;Users' gives [Admins,
        // Users], while an empty string gives a list with one empty name.
        List<String> defaultGroupNamesList = defaultGroupNames != null ? Arrays.asList(defaultGroupNames.split(";")) : new ArrayList<>();

        return new UserCreationStrategyDuringAuthentication(dsId, defaultGroupNamesList);
    }

    @Override
    public String getLogoutRequest(HttpServletRequest request) {
        // Read from the SAML parameter name whatever the active protocol is, as is the logout
        // response below.
        return request.getParameter("SAMLRequest");
    }

    @Override
    public boolean validLogoutRequest(HttpServletRequest request, HttpServletResponse response, String encodedRequest, String userName) throws Exception {
        // Validation, NameID extraction and logout responses always go to the SAML handler, even
        // when OAuth is active.
        return samlAuthenticationHandler.validLogoutRequest(request, encodedRequest);
    }

    @Override
    public String getNameIdFromLogoutRequest(String encodedRequest) throws Exception {
        return samlAuthenticationHandler.getNameIdFromLogoutRequest(encodedRequest);
    }

    @Override
    public String getLogoutResponse(HttpServletRequest request) {
        return request.getParameter("SAMLResponse");
    }

    @Override
    public boolean validLogoutResponse(HttpServletRequest request, HttpServletResponse response, String logoutResponse) throws Exception {
        return samlAuthenticationHandler.validLogoutResponse(request, logoutResponse);
    }

    @Override
    public void sendLogoutResponse(HttpServletRequest request, HttpServletResponse response, String logoutRequest, SSOLogoutStatusCode status) throws Exception {
        samlAuthenticationHandler.sendLogoutResponse(response, logoutRequest, status);
    }

    @Override
    public boolean sendLogoutRequest(HttpServletRequest request, HttpServletResponse response, String userName) throws Exception {
        // When single logout is disabled, no request is sent and false is returned; the
        // configuration is dereferenced without a null check, so it must already be loaded.
        if (configurationManager.getConfiguration().isDisableSingleLogOut()) {
            return false;
        }
        return getActiveHandler().sendLogoutRequest(request, response, userName);
    }

    @Override
    public boolean allowExternalLogout() {
        return getActiveHandler().allowExternalLogout();
    }

    /**
     * Not an interface override; it picks a handler on the protocol the same way getActiveHandler
     * does, but calls the concrete handler fields directly.
     */
    public void afterSuccessLogIn(HttpServletRequest request) throws SamlException {
        if (configurationManager.getConfiguration().isOAuthAuthentication()) {
            oauthAuthenticationHandler.afterSuccessLogIn(request);
            return;
        }
        samlAuthenticationHandler.afterSuccessLogIn(request);
    }

    @Override
    public Map<RedirectEvent, CustomRedirectInfo> getRedirections() {
        // A new map is built on each call; each of the three events is added only when its
        // redirect is configured, so an empty map means no custom redirects.
        Map<RedirectEvent, CustomRedirectInfo> map = new HashMap<>();
        PostAuthHandlersConfigDto config = postAuthHandlersManager.getPostAuthHandlersConfiguration();
        if (config == null) {
            return map;
        }

        CustomRedirectInfo authFailed = createRedirectInfo(config.getAuthenticationFailedRedirect());
        if (authFailed != null) {
            map.put(RedirectEvent.AUTHENTICATION_FAILED, authFailed);
        }

        CustomRedirectInfo manualLogout = createRedirectInfo(config.getManualLogOutRedirect());
        if (manualLogout != null) {
            map.put(RedirectEvent.MANUAL_LOGOUT, manualLogout);
        }

        CustomRedirectInfo automaticLogout = createRedirectInfo(config.getAutomaticLogOutRedirect());
        if (automaticLogout != null) {
            map.put(RedirectEvent.AUTOMATIC_LOGOUT, automaticLogout);
        }

        return map;
    }

    @Override
    public List<ExtraAuthVerifier> getExtraAuthVerifiers() {
        // The post-auth config is read only while the cache is empty, so a later change to it does
        // not reach a list that is already filled.
        if (CollectionUtils.isEmpty(extraAuthVerifiers)) {
            extraAuthVerifiers = extraAuthVerifiersFactory.generateExtraVerifiers(postAuthHandlersManager.getPostAuthHandlersConfiguration());
        }
        return extraAuthVerifiers;
    }

    private ProtocolAuthenticationHandler getActiveHandler() {
        // Any protocol other than OAUTH, including a null one left by JSON, selects the SAML
        // handler.
        if (configurationManager.getConfiguration().isOAuthAuthentication()) {
            return oauthAuthenticationHandler;
        }
        return samlAuthenticationHandler;
    }

    private CustomRedirectInfo createRedirectInfo(ConfigCustomRedirect config) {
        if (config == null) {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        // The plain value goes under the default locale key; localized entries are added
        // afterwards, so an entry with the same key replaces it.
        if (StringUtils.isNotBlank(config.getValue())) {
            values.put(CustomRedirectInfo.DEFAULT_LOCALE_KEY, config.getValue());
        }
        Map<String, String> localizedValues = config.getLocalizedValue();
        if (localizedValues != null && !localizedValues.isEmpty()) {
            localizedValues.forEach((key, value) -> {
                // A blank locale key aborts the whole lookup with IllegalArgumentException, which
                // getRedirections does not catch.
                if (StringUtils.isBlank(key)) {
                    throw new IllegalArgumentException("Localized value for redirection cannot have an empty key");
                }
                values.put(key, value);
            });
        }
        return new CustomRedirectInfo(config.getRedirectType(), values);
    }

    private void validateSsoConfiguration() {
        ConfigurationDto configuration = configurationManager.getConfiguration();
        if (configuration == null) {
            throw new SsoConfigurationMissingException();
        }
        // An inactive configuration passes without further checks.
        if (!configuration.isActive()) {
            return;
        }
        // An active SAML configuration must name a concrete solution; UNKNOWN is the DTO default
        // when none is set.
        if (configuration.isSamlAuthentication() && configuration.getSolution() == SsoSolution.UNKNOWN) {
            throw new SsoConfigurationMissingException();
        }
        if (configuration.isOAuthAuthentication()) {
            OAuthConfigValidator.validate(configuration.getOauthConfig());
        }
    }

}
