// Stand-in for the platform (not served by any registry): only what the plug-in calls.
// The configuration manager keeps each plug-in's files in a folder, one file per readable file id.
package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service;

import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.content.exception.NoSuchConfigurationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ConfigurationFileService {

    private final Path folder;

    public InputStream readFile(String pluginKey, String readableFileId) throws NoSuchConfigurationException {
        Path file = folder.resolve(pluginKey).resolve(readableFileId);
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new NoSuchConfigurationException("No file " + readableFileId + " for plugin " + pluginKey);
        }
    }

    public boolean exists(String pluginKey, String readableFileId) {
        return Files.exists(folder.resolve(pluginKey).resolve(readableFileId));
    }

    public void saveFile(String pluginKey, String readableFileId, InputStream content) {
        try (content) {
            Files.createDirectories(folder.resolve(pluginKey));
            Files.copy(content, folder.resolve(pluginKey).resolve(readableFileId), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
