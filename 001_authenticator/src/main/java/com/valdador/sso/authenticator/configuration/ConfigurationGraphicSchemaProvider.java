/*
 * Supplies the editor layout script for this plugin's configuration files, chosen by file name.
 */
package com.valdador.sso.authenticator.configuration;

import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.graphicschema.ConfigurationFileGraphicSchemaProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ConfigurationGraphicSchemaProvider implements ConfigurationFileGraphicSchemaProvider {
/*  TODO: add schema for post auth handlers*/
    @Override
    public InputStream readSchema() {
        return getClass().getResourceAsStream("/configGraphicSchema.js");
    }

    @Override
    public InputStream readSchemaForFile(String fileName) {
        // SSO Config gets the bundled schema, Post auth handlers gets an empty stream, and any
        // other name gets null.
        if ("SSO Config".equals(fileName)) {
            return getClass().getResourceAsStream("/configGraphicSchema.js");
        } else if ("Post auth handlers".equals(fileName)) {
            return new ByteArrayInputStream(new byte[0]);
        } else {
            return null;
        }
    }
}
