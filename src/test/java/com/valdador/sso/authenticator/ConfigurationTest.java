/*
 * Tests the plugin's configuration in a Spring context: post-login rules and the main config are
 * saved and read back through the authenticator and ConfigurationManager. They also cover secret
 * encryption on save, the schema provider, the handling of inactive, unknown or deleted
 * configuration, the supported-list endpoints and AuthnRequest generation. The two post-login rule
 * tests mark the context dirty after they run, so later tests get a fresh one. Later tests rely on
 * the stored files, such as the inactive template config.
 */
package com.valdador.sso.authenticator;

import com.plusmpm.security.DesEncrypter;
import com.valdador.pwfl.security.CustomRedirectInfo;
import com.valdador.pwfl.security.CustomRedirectType;
import com.valdador.pwfl.security.RedirectEvent;
import com.valdador.pwfl.security.UserCreationStrategyDuringAuthentication;
import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifier;
import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifierDataSourceValueProvider;
import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifierDataSourceValueProviderInputValueType;
import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifierExternalAuthAttributeValueProvider;
import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifierStaticValueProvider;
import com.valdador.sso.authenticator.configuration.ConfigurationDto;
import com.valdador.sso.authenticator.configuration.ConfigurationGraphicSchemaProvider;
import com.valdador.sso.authenticator.configuration.ConfigurationManager;
import com.valdador.sso.authenticator.configuration.SsoSolution;
import com.valdador.sso.authenticator.configuration.saml.SamlClient;
import com.valdador.sso.authenticator.configuration.saml.SamlRequestConfigDto;
import com.valdador.sso.authenticator.configuration.saml.SamlRequestGenerator;
import com.valdador.sso.authenticator.exception.SsoConfigurationMissingException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

class ConfigurationTest extends PluginContextTest {

    @Autowired
    private ConfigurationManager configurationManager;
    @Autowired
    private WebApplicationContext context;

    // The post-login rules are read once: each of these tests leaves a context that no other test may share.
    @Test
    @DirtiesContext(methodMode = DirtiesContext.MethodMode.AFTER_METHOD)
    void readsThePostLoginRules() {
        // defaultGroupNames is one semicolon-separated string, and each redirection gives a plain
        // value plus optional per-locale values.
        save(SsoAuthenticator.POST_AUTH_HANDLERS, "{\"createUserFromDataSourceId\": \"users\", \"defaultGroupNames\": \"staff;sso\","
                + " \"authenticationFailedRedirect\": {\"redirectType\": \"URL\", \"value\": \"/failed\", \"localizedValue\": {\"pl\": \"/blad\"}},"
                + " \"manualLogOutRedirect\": {\"redirectType\": \"URL\", \"value\": \"/bye\"},"
                + " \"extraAuthVerifiers\": [{\"ignoreCase\": true,"
                + " \"firstVerifierValueProvider\": {\"type\": \"AUTHENTICATION_RESULT_ATTRIBUTE\", \"param\": \"mail\"},"
                + " \"secondVerifierValueProvider\": {\"type\": \"VALUE_FROM_DATA_SOURCE_WITH_SSO_USERNAME_AS_INPUT_VALUE\", \"param\": \"mails\"}},"
                + " {\"firstVerifierValueProvider\": {\"type\": \"STATIC_VALUE\", \"param\": \"x\"},"
                + " \"secondVerifierValueProvider\": {\"type\": \"VALUE_FROM_DATA_SOURCE_WITH_PWFL_USERNAME_AS_INPUT_VALUE\", \"param\": \"ds\"}}]}");

        UserCreationStrategyDuringAuthentication strategy = authenticator.getUserCreationStrategyDuringAuthentication();
        assertEquals("users", strategy.getDataSourceId());
        // "staff;sso" splits into two group names, kept in order.
        assertEquals(List.of("staff", "sso"), strategy.getDefaultGroupNames());

        Map<RedirectEvent, CustomRedirectInfo> redirections = authenticator.getRedirections();
        // The plain value lands under DEFAULT_LOCALE_KEY beside the "pl" entry, in one map.
        assertEquals(Map.of(CustomRedirectInfo.DEFAULT_LOCALE_KEY, "/failed", "pl", "/blad"), redirections.get(RedirectEvent.AUTHENTICATION_FAILED).getValues());
        assertEquals(CustomRedirectType.URL, redirections.get(RedirectEvent.MANUAL_LOGOUT).getType());
        // An event with no entry in the file gets no redirection at all rather than a default.
        assertFalse(redirections.containsKey(RedirectEvent.AUTOMATIC_LOGOUT));

        List<ExtraAuthVerifier> verifiers = authenticator.getExtraAuthVerifiers();
        assertTrue(verifiers.get(0).isIgnoreCase());
        // Each type name picks a provider class: AUTHENTICATION_RESULT_ATTRIBUTE reads an
        // authentication attribute and STATIC_VALUE a fixed value. The two data source types
        // differ only in input value type.
        assertEquals("mail", ((ExtraAuthVerifierExternalAuthAttributeValueProvider) verifiers.get(0).getFirst()).getParam());
        ExtraAuthVerifierDataSourceValueProvider dataSource = (ExtraAuthVerifierDataSourceValueProvider) verifiers.get(0).getSecond();
        // The SSO username type maps to USERNAME_FROM_EXTERNAL_AUTHENTICATOR, and the PWFL
        // username type below maps to USERNAME.
        assertEquals(ExtraAuthVerifierDataSourceValueProviderInputValueType.USERNAME_FROM_EXTERNAL_AUTHENTICATOR, dataSource.getInputValueType());
        assertEquals("x", ((ExtraAuthVerifierStaticValueProvider) verifiers.get(1).getFirst()).getParam());
        assertEquals(ExtraAuthVerifierDataSourceValueProviderInputValueType.USERNAME,
                ((ExtraAuthVerifierDataSourceValueProvider) verifiers.get(1).getSecond()).getInputValueType());
    }

    @Test
    @DirtiesContext(methodMode = DirtiesContext.MethodMode.AFTER_METHOD)
    void refusesARedirectionWithABlankLocalizedKey() {
        // A localized key of only whitespace is refused with IllegalArgumentException. The error
        // comes when getRedirections reads the rules, not when they are saved.
        save(SsoAuthenticator.POST_AUTH_HANDLERS, "{\"manualLogOutRedirect\": {\"redirectType\": \"URL\", \"localizedValue\": {\" \": \"/bye\"}}}");
        assertThrows(IllegalArgumentException.class, authenticator::getRedirections);
    }

    @Test
    void keepsTheConfigurationFiles() throws Exception {
        Path folder = configFolder.resolve(plugin.getKey());
        // Each classpath template must match the stored file byte for byte, and the file name's
        // prefix picks its file ID.
        for (String file : List.of("config.json", "entityDescriptor.xml", "postAuthHandlers.json")) {
            try (InputStream template = getClass().getResourceAsStream("/" + file)) {
                String fileId = file.startsWith("config") ? SsoAuthenticator.CONFIG_FILE_ID
                        : file.startsWith("entity") ? SsoAuthenticator.ENTITY_DESCRIPTOR_FILE_ID : SsoAuthenticator.POST_AUTH_HANDLERS;
                assertEquals(new String(template.readAllBytes(), StandardCharsets.UTF_8), Files.readString(folder.resolve(fileId)));
            }
        }
        // The template config is stored inactive.
        assertFalse(configurationManager.getConfiguration().isActive());

        // keyStorePassword and clientSecret are given in plain text, while privateKeyPassword
        // already carries the "enc:" prefix.
        save(SsoAuthenticator.CONFIG_FILE_ID, "{\"active\": true, \"solution\": \"SAP\", \"keyStore\": {\"keyStorePassword\": \"store-pass\","
                + " \"privateKeyPassword\": \"enc:already\"}, \"oauthConfig\": {\"clientSecret\": \"client-secret\"}}");
        ConfigurationDto stored = new Gson().fromJson(Files.readString(folder.resolve(SsoAuthenticator.CONFIG_FILE_ID)), ConfigurationDto.class);
        DesEncrypter encrypter = new DesEncrypter();
        // On save a plain secret is DES-encrypted and prefixed "enc:"; removing the prefix and
        // decrypting gives the plain value back.
        assertEquals("store-pass", encrypter.decrypt(stored.getKeyStore().getKeyStorePassword().substring("enc:".length())));
        // A value that already starts with "enc:" is stored as it stands, not encrypted a second
        // time.
        assertEquals("enc:already", stored.getKeyStore().getPrivateKeyPassword());
        assertEquals("client-secret", encrypter.decrypt(stored.getOauthConfig().getClientSecret().substring("enc:".length())));
        // The manager returns the saved values right after the save.
        assertEquals(SsoSolution.SAP, configurationManager.getConfiguration().getSolution());
        assertTrue(configurationManager.getConfiguration().isActive());

        ConfigurationGraphicSchemaProvider schemas = new ConfigurationGraphicSchemaProvider();
        // The config schema names the supported-protocols endpoint; the post-login rules have an
        // empty schema, and the entity descriptor has none at all.
        assertTrue(new String(schemas.readSchemaForFile(SsoAuthenticator.CONFIG_FILE_ID).readAllBytes(), StandardCharsets.UTF_8)
                .contains("config/protocol/supported"));
        assertEquals(0, schemas.readSchemaForFile(SsoAuthenticator.POST_AUTH_HANDLERS).readAllBytes().length);
        assertNull(schemas.readSchemaForFile(SsoAuthenticator.ENTITY_DESCRIPTOR_FILE_ID));
    }

    @Test
    void validatesTheSsoConfiguration() throws Exception {
        save(SsoAuthenticator.CONFIG_FILE_ID, "{\"active\": false, \"solution\": \"Azure\"}");
        // An inactive configuration yields no sign-in button.
        assertNull(authenticator.authenticationButtonDefinition());

        save(SsoAuthenticator.CONFIG_FILE_ID, "{\"active\": true, \"protocol\": \"SAML\", \"solution\": \"UNKNOWN\"}");
        // An unknown solution makes getName throw, while authenticate reports failure instead of
        // throwing.
        assertThrows(SsoConfigurationMissingException.class, authenticator::getName);
        assertFalse(authenticator.authenticate(bound(new MockHttpServletRequest())).isAuthenticated());

        Files.delete(configFolder.resolve(plugin.getKey()).resolve(SsoAuthenticator.CONFIG_FILE_ID));
        // With the file deleted and the hook run, the authenticator reports the configuration as
        // missing and offers no button.
        afterSaveConfigHook.afterSaveConfig();
        assertEquals("SSO configuration is missing", assertThrows(SsoConfigurationMissingException.class, authenticator::getName).getMessage());
        assertNull(authenticator.authenticationButtonDefinition());
    }

    @Test
    void servesTheSupportedProtocolsAndSolutions() throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        // Both lists come back as JSON arrays in exactly this order.
        mvc.perform(get("/config/protocol/supported")).andExpect(content().string("[\"SAML\",\"OAUTH\"]"));
        mvc.perform(get("/config/solution/supported")).andExpect(content().string("[\"Azure\",\"WAC\",\"SAP\",\"Adeo\",\"SIMS\"]"));
    }

    @Test
    void generatesAnAuthnRequestFromTheSamlRequestConfig() throws Exception {
        SamlRequestConfigDto config = new SamlRequestConfigDto();
        config.setId("_request-1");
        // The 'Z' is a literal, and the check below asserts only that the year begins with "20".
        config.setIssueInstantDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        config.setVersion("2.0");
        config.setIssuer("sso-plugin");
        config.setAssertionConsumerServiceURL("http://localhost:8080/sso/acs");
        SamlRequestGenerator generator = new SamlRequestGenerator();

        String request = new String(Base64.getDecoder().decode(generator.generateSamlRequest(SsoSolution.Azure, config)), StandardCharsets.UTF_8);
        assertTrue(request.startsWith("<samlp:AuthnRequest ID=\"_request-1\" IssueInstant=\"20"), request);
        assertTrue(request.contains(" Version=\"2.0\" AssertionConsumerServiceURL=\"http://localhost:8080/sso/acs\""), request);
        // ForceAuthn is left out when the config does not set it.
        assertFalse(request.contains("ForceAuthn"), request);
        // For the solution passed first, the Issuer carries a default namespace, while for WAC it
        // uses the saml prefix.
        assertTrue(request.contains("<Issuer xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\">sso-plugin</Issuer>"), request);
        String wacRequest = new String(Base64.getDecoder().decode(generator.generateSamlRequest(SsoSolution.WAC, config)), StandardCharsets.UTF_8);
        assertTrue(wacRequest.contains("<saml:Issuer>sso-plugin</saml:Issuer>"), wacRequest);
        // The generator's output is plain Base64 XML that starts with '<', so SamlClient.decode
        // reads it directly, with no inflation, into an AuthnRequest.
        assertEquals("sso-plugin", SamlClient.decode(generator.generateSamlRequest(SsoSolution.WAC, config), AuthnRequest.class).getIssuer().getValue());
    }
}
