// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.initconfiguration;

import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model.FileType;

import java.io.InputStream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class InitConfigurationDto {

    private final String readableFileId;
    private final FileType fileType;
    private final InputStream content;
}
