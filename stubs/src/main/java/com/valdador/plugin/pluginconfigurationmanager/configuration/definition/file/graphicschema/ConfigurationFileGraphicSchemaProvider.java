// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.graphicschema;

import java.io.InputStream;

public interface ConfigurationFileGraphicSchemaProvider {

    InputStream readSchema();

    InputStream readSchemaForFile(String fileName);
}
