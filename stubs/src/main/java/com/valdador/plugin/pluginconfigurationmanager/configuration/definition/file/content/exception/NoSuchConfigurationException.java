// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.content.exception;

public class NoSuchConfigurationException extends Exception {

    public NoSuchConfigurationException(String message) {
        super(message);
    }
}
