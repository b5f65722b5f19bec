// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.pwfl.translation;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class Translator {

    private final ResourceBundle messages;

    public String getMessage(String key) {
        return messages.getString(key);
    }

    public String getMessage(String key, Object[] arguments) {
        return MessageFormat.format(messages.getString(key), arguments);
    }
}
