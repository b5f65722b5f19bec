// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.pwfl.security.extraverifiers;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@RequiredArgsConstructor
public class ExtraAuthVerifierStaticValueProvider implements ExtraAuthVerifierValueProvider {

    private final String param;
}
