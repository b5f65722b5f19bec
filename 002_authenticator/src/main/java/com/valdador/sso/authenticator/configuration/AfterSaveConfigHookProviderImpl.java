/*
 * After the plugin configuration is saved, drops the cached SSO configuration and reloads it at
 * once, so later reads see the saved file.
 */
package com.valdador.sso.authenticator.configuration;

import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.aftersave.AfterSaveConfigHookProvider;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AfterSaveConfigHookProviderImpl implements AfterSaveConfigHookProvider {

    private final ConfigurationManager configurationManager;

    @Override
    public void afterSaveConfig() {
        configurationManager.refreshConfig();
    }

}
