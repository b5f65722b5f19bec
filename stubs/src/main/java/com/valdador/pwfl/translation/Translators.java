// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.pwfl.translation;

import java.util.Locale;
import java.util.ResourceBundle;

public final class Translators {

    private Translators() {
    }

    // The plug-in's own message file: messages.properties beside its classes.
    public static Translator get(Class<?> pluginClass) {
        return new Translator(ResourceBundle.getBundle("messages", Locale.ROOT, pluginClass.getClassLoader()));
    }
}
