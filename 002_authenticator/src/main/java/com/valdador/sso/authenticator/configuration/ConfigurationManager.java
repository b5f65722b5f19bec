/*
 * Loads the SSO configuration JSON from the plugin's configuration files on the first request and
 * caches the parsed ConfigurationDto in a field until refreshConfig clears it. A missing file is
 * logged and reported as null, and the next call tries to read it again.
 */
package com.valdador.sso.authenticator.configuration;

import com.google.gson.Gson;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.content.exception.NoSuchConfigurationException;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;
import com.valdador.sso.authenticator.SsoAuthenticator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ConfigurationManager {

    private ConfigurationDto configuration;
    private final Gson gson = new Gson();

    @Autowired
    private Plugin plugin;

    @Autowired
    private ConfigurationFileService fileConfigurationService;

    public ConfigurationDto getConfiguration() {
        if (configuration == null) {
            try {
                InputStream configInputStream = fileConfigurationService
                        .readFile(plugin.getKey(), SsoAuthenticator.CONFIG_FILE_ID);
                String config = IOUtils.toString(configInputStream, Charset.defaultCharset());
                // An empty file makes Gson return null, so nothing is cached and the caller gets
                // null.
                configuration = gson.fromJson(config, ConfigurationDto.class);
            } catch (NoSuchConfigurationException e) {
                log.warn("SSO configuration file id {} not found for plugin {}", SsoAuthenticator.CONFIG_FILE_ID, plugin.getKey());
                return null;
            } catch (IOException e) {
                // Read failures other than a missing file reach the caller as unchecked
                // exceptions.
                throw new RuntimeException(e);
            }
        }
        return configuration;
    }

    public void refreshConfig() {
        // Reloads at once instead of waiting for the next read, so a missing file is logged right
        // after the save.
        this.configuration = null;
        getConfiguration();
    }

}
