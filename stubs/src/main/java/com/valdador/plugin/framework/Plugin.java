// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.plugin.framework;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class Plugin {

    private final String key;
}
