/*
 * Reloads the cached SSO settings after the configuration manager saves a file, by handing off to
 * ConfigurationManager.refreshConfig.
 */
package com.valdador.sso.authenticator.configuration;

import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.aftersave.AfterSaveConfigHookProvider;

import org.springframework.stereotype.Component;

@Component
public class AfterSaveConfigHookProviderImpl implements AfterSaveConfigHookProvider {

    private final ConfigurationManager configurationManager;

    @Override
    public void afterSaveConfig() {
        // Runs after every save, whichever file changed, so the SSO settings are re-read even when
        // only another file was edited.
        configurationManager.refreshConfig();
    }

    public AfterSaveConfigHookProviderImpl(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

}
