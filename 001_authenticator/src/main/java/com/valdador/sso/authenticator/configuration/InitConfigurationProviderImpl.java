/*
 * Declares the three configuration files this plugin owns, each with a readable id, a file type
 * and a classpath template used as starting content. The ids must match the strings used
 * elsewhere: SSO Config is read by ConfigurationManager and rewritten by
 * BeforeSaveConfigModifierProviderImpl, Post auth handlers is read by PostAuthHandlersManager, and
 * both ids are matched by ConfigurationGraphicSchemaProvider.
 */
package com.valdador.sso.authenticator.configuration;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.initconfiguration.InitConfigurationDto;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.initconfiguration.InitConfigurationProvider;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model.FileType;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InitConfigurationProviderImpl implements InitConfigurationProvider {

    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root instead of this
     * class's package; a missing resource yields a null stream.
     */
    private static final String CONFIG_FILE_NAME = "/config.json";

    private static final String ENTITY_DESCRIPTOR_FILE_NAME = "/entityDescriptor.xml";

    private static final String POST_AUTH_HANDLERS_FILE_NAME = "/postAuthHandlers.json";

    @Autowired
    private Plugin plugin;

    @Autowired
    private ConfigurationFileService configurationFileService;

    @Override
    public List<InitConfigurationDto> getInitConfigurations() {

        // A new list and fresh streams are built on every call, so each caller gets unread
        // streams.
        List<InitConfigurationDto> configs = new ArrayList<>();

        configs.add(new InitConfigurationDto("SSO Config", FileType.JSON, getConfigTemplate()));

        configs.add(new InitConfigurationDto("Entity Descriptor", FileType.XML, getEntityDescriptorTemplate()));

        configs.add(new InitConfigurationDto("Post auth handlers", FileType.JSON, getPostAuthHandlersTemplate()));

        return configs;
    }

    private InputStream getConfigTemplate() {
        return getClass().getResourceAsStream(CONFIG_FILE_NAME);
    }

    private InputStream getEntityDescriptorTemplate() {
        return getClass().getResourceAsStream(ENTITY_DESCRIPTOR_FILE_NAME);
    }

    private InputStream getPostAuthHandlersTemplate() {
        return getClass().getResourceAsStream(POST_AUTH_HANDLERS_FILE_NAME);
    }


}
