// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.aftersave;

public interface AfterSaveConfigHookProvider {

    void afterSaveConfig();
}
