// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.initconfiguration;

import java.util.List;

public interface InitConfigurationProvider {

    List<InitConfigurationDto> getInitConfigurations();
}
