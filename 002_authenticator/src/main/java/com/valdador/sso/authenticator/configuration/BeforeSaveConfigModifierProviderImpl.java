/*
 * Rewrites the SSO configuration file before it is saved, so that the key store password, the
 * private key password and the OAuth client secret are stored encrypted by DesEncrypter behind an
 * 'enc:' prefix. Other files pass through unchanged. The JSON is parsed into ConfigurationDto and
 * written back, so fields the DTO does not declare are dropped from the saved file.
 */
package com.valdador.sso.authenticator.configuration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.plusmpm.security.DesEncrypter;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.beforesave.BeforeSaveConfigModifierProvider;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model.FileType;
import com.valdador.sso.authenticator.SsoAuthenticator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class BeforeSaveConfigModifierProviderImpl implements BeforeSaveConfigModifierProvider {

    /**
     * HTML escaping is off, so characters such as '<' or '=' in values are written as they are,
     * not as unicode escapes.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private final DesEncrypter desEncrypter = new DesEncrypter();

    @Override
    public InputStream modifyConfig(InputStream inputStream, String readableFileId, FileType fileType) {
        // Compared ignoring case; a null file id throws NullPointerException here.
        if (!readableFileId.equalsIgnoreCase(SsoAuthenticator.CONFIG_FILE_ID)) {
            return inputStream;
        }
        try {
            // The default charset is used both to read and to write, the same one
            // ConfigurationManager uses when it loads the file.
            String config = IOUtils.toString(inputStream, Charset.defaultCharset());
            // Empty input makes Gson return null, and the checks below then throw
            // NullPointerException.
            ConfigurationDto configurationDto = gson.fromJson(config, ConfigurationDto.class);

            // Blank passwords stay as they are; a value such as 'secret' becomes 'enc:' plus its
            // encrypted form, and because of the prefix test it is not encrypted again on the next
            // save.
            if (configurationDto.getKeyStore() != null && StringUtils.isNotBlank(configurationDto.getKeyStore().getKeyStorePassword())
                    && !configurationDto.getKeyStore().getKeyStorePassword().startsWith("enc:")) {
                configurationDto.getKeyStore().setKeyStorePassword("enc:" + desEncrypter.encrypt(configurationDto.getKeyStore().getKeyStorePassword()));
            }
            if (configurationDto.getKeyStore() != null && StringUtils.isNotBlank(configurationDto.getKeyStore().getPrivateKeyPassword())
                    && !configurationDto.getKeyStore().getPrivateKeyPassword().startsWith("enc:")) {
                configurationDto.getKeyStore().setPrivateKeyPassword("enc:" + desEncrypter.encrypt(configurationDto.getKeyStore().getPrivateKeyPassword()));
            }
            if (configurationDto.getOauthConfig() != null && StringUtils.isNotBlank(configurationDto.getOauthConfig().getClientSecret())
                    && !configurationDto.getOauthConfig().getClientSecret().startsWith("enc:")) {
                configurationDto.getOauthConfig().setClientSecret("enc:" + desEncrypter.encrypt(configurationDto.getOauthConfig().getClientSecret()));
            }

            return IOUtils.toInputStream(gson.toJson(configurationDto), Charset.defaultCharset());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The incoming stream is closed after processing, whether it succeeds or fails; for
            // other file ids it is returned still open.
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

}
