/*
 * Serves the names of the selectable SSO solutions over HTTP at GET /config/solution/supported.
 */
package com.valdador.sso.authenticator.configuration;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/config")
public class ConfigurationController {

    @RequestMapping(value = "solution/supported", method = RequestMethod.GET)
    public @ResponseBody List<String> getSupportedSolutions() {
        // Names keep declaration order and exact case, giving UNKNOWN, Azure, WAC, SAP, Adeo,
        // SIMS.
        return Arrays.stream(SsoSolution.values()).map(Enum::name).collect(Collectors.toList());
    }

}
