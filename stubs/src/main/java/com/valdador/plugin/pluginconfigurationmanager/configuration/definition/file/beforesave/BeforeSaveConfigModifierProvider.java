// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.beforesave;

import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model.FileType;

import java.io.InputStream;

public interface BeforeSaveConfigModifierProvider {

    InputStream modifyConfig(InputStream inputStream, String readableFileId, FileType fileType);
}
