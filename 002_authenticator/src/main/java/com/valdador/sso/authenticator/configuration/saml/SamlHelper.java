/*
 * Gives the SAML code what it needs from stored configuration. It reads the identity provider's
 * metadata from the plug-in's configuration storage and the service provider's private key and
 * certificate from a key store file. Nothing is cached: each metadata method reopens the stored
 * file and parses it again through SamlClient, and each key method loads the key store again.
 * Passwords that carry the enc: prefix are decrypted first, and failures surface as SamlException.
 */
package com.valdador.sso.authenticator.configuration.saml;

import com.coveo.saml.SamlException;
import com.plusmpm.security.DesEncrypter;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.content.exception.NoSuchConfigurationException;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;
import com.valdador.sso.authenticator.SsoAuthenticator;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SamlHelper {

    private static final String ENCRYPTED_PREFIX = "enc:";

    @Autowired
    private Plugin plugin;

    @Autowired
    private ConfigurationFileService configurationFileService;

    private final DesEncrypter desEncrypter = new DesEncrypter();

    public record SingleLogoutConfig(String method, String singleLogoutUrl) {
    }

    public Reader getIdPCertificateReader() throws SamlException {
        try {
            // The file is looked up under the plug-in's key and ENTITY_DESCRIPTOR_FILE_ID and
            // decoded as UTF-8; a missing file becomes SamlException.
            return new InputStreamReader(configurationFileService.readFile(plugin.getKey(), SsoAuthenticator.ENTITY_DESCRIPTOR_FILE_ID),
                    StandardCharsets.UTF_8);
        } catch (NoSuchConfigurationException e) {
            throw new SamlException("The identity provider's metadata is not stored", e);
        }
    }

    public String getIdPSingleLogInUrl() throws SamlException {
        return SamlClient.singleSignOnUrl(SamlClient.readIdpDescriptor(getIdPCertificateReader()));
    }

    public SingleLogoutConfig getIdPSingleLogOutConfig() throws SamlException {
        List<SingleLogoutService> services = SamlClient.readIdpDescriptor(getIdPCertificateReader()).getSingleLogoutServices();
        // If the metadata lists no logout service, the method returns null rather than throwing,
        // so callers must check for it.
        if (services.isEmpty()) {
            return null;
        }
        // Only the first listed service counts, and its binding URI becomes the method.
        return new SingleLogoutConfig(services.get(0).getBinding(), services.get(0).getLocation());
    }

    public String getRequestIdParameter(String encodedLogoutRequest) throws SamlException {
        return SamlClient.decode(encodedLogoutRequest, LogoutRequest.class).getID();
    }

    public PrivateKey getPrivateKeyFromKeyStore(KeyStoreConfigDto keyStoreConfig) throws SamlException {
        try {
            // KeyStore.getKey returns null for an unknown alias, so this can return null. The
            // entry is unlocked with the private key password, not the store password.
            return (PrivateKey) loadKeyStore(keyStoreConfig).getKey(keyStoreConfig.getAlias(), password(keyStoreConfig.getPrivateKeyPassword()));
        } catch (GeneralSecurityException e) {
            throw new SamlException("Cannot read the private key " + keyStoreConfig.getAlias(), e);
        }
    }

    public X509Certificate getX509FromKeyStore(KeyStoreConfigDto keyStoreConfig) throws SamlException {
        try {
            // This is also null when the alias has no entry, as KeyStore.getCertificate documents.
            return (X509Certificate) loadKeyStore(keyStoreConfig).getCertificate(keyStoreConfig.getAlias());
        } catch (GeneralSecurityException e) {
            throw new SamlException("Cannot read the certificate " + keyStoreConfig.getAlias(), e);
        }
    }

    private KeyStore loadKeyStore(KeyStoreConfigDto keyStoreConfig) throws SamlException {
        try {
            // This overload opens the file and detects its type, such as PKCS12 or JKS, from its
            // content.
            return KeyStore.getInstance(new File(keyStoreConfig.getKeyStorePath()), password(keyStoreConfig.getKeyStorePassword()));
        } catch (IOException | GeneralSecurityException e) {
            throw new SamlException("Cannot open the key store " + keyStoreConfig.getKeyStorePath(), e);
        }
    }

    // Passwords saved through BeforeSaveConfigModifierProviderImpl arrive DES-encrypted.
    private char[] password(String password) {
        // A value with the prefix is decrypted without it; any other value is used as typed.
        if (password.startsWith(ENCRYPTED_PREFIX)) {
            return desEncrypter.decrypt(password.substring(ENCRYPTED_PREFIX.length())).toCharArray();
        }
        return password.toCharArray();
    }
}
