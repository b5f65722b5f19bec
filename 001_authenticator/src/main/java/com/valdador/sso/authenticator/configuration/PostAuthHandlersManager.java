/*
 * Loads the Post auth handlers file for this plugin through the configuration file service and
 * caches the parsed PostAuthHandlersConfigDto. The first successful read is kept for the life of
 * this bean; the field has no setter and the after-save hook refreshes only ConfigurationManager,
 * so edits are not reloaded here after a save.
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
public class PostAuthHandlersManager {

    private final static Logger log = LoggerFactory.getLogger(PostAuthHandlersManager.class);

    private PostAuthHandlersConfigDto postAuthHandlersConfiguration;

    @Autowired
    private Plugin plugin;

    @Autowired
    private ConfigurationFileService fileConfigurationService;

    private final Gson gson = new Gson();

    public PostAuthHandlersConfigDto getPostAuthHandlersConfiguration() {
        // A missing file leaves the cache null and returns null, so the read is retried on the
        // next call.
        if (postAuthHandlersConfiguration == null) {
            try {
                final String config = IOUtils.toString(fileConfigurationService.readFile(plugin.getKey(), "Post auth handlers"),
                        Charset.defaultCharset());

                postAuthHandlersConfiguration = gson.fromJson(config, PostAuthHandlersConfigDto.class);

            } catch (NoSuchConfigurationException e) {
                log.warn("Post auth handler config file not found in Plugin Configuration manager");
                return null;
            } catch (IOException e) {
                // Read failures surface as unchecked exceptions instead of null, unlike a missing
                // file.
                throw new RuntimeException(e);
            }
        }
        return postAuthHandlersConfiguration;
    }
}
