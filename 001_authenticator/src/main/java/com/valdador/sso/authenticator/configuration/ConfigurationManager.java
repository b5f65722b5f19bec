/*
 * Loads the SSO Config file for this plugin through the configuration file service and keeps the
 * parsed ConfigurationDto cached in memory. The first getConfiguration call reads and parses the
 * file; later calls return the same object until refreshConfig, called by the after-save hook,
 * drops it and reads again.
 */
package com.valdador.sso.authenticator.configuration;

import com.google.gson.Gson;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.content.exception.NoSuchConfigurationException;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationManager {

    private final static Logger log = LoggerFactory.getLogger(ConfigurationManager.class);

    private ConfigurationDto configuration;

    private final Gson gson = new Gson();

    @Autowired
    private Plugin plugin;

    @Autowired
    private ConfigurationFileService fileConfigurationService;

    public ConfigurationDto getConfiguration() {
        // When the file is missing the cache stays null and null is returned, so each later call
        // tries the read again.
        if (configuration == null) {
            try {
                final String config = IOUtils.toString(fileConfigurationService.readFile(plugin.getKey(), "SSO Config"),
                        Charset.defaultCharset());

                configuration = gson.fromJson(config, ConfigurationDto.class);

            } catch (NoSuchConfigurationException e) {
                log.warn("SSO configuration file id {} not found for plugin {}", "SSO Config",
                        plugin.getKey());
                return null;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return configuration;
    }

    public void refreshConfig() {
        configuration = null;
        // Reloading at once means a missing file is logged right after the save rather than on the
        // next request.
        getConfiguration();
    }
}
