{
    "title": "SSO Config",
    "fields": [
        {"name": "active", "type": "boolean", "label": "Active"},
        {"name": "autoLogin", "type": "boolean", "label": "Sign in automatically"},
        {"name": "protocol", "type": "select", "label": "Protocol", "optionsUrl": "config/protocol/supported"},
        {"name": "solution", "type": "select", "label": "SAML solution", "optionsUrl": "config/solution/supported"},
        {"name": "disableSingleLogOut", "type": "boolean", "label": "Disable single logout"},
        {"name": "samlConfig", "type": "group", "label": "SAML request", "fields": [
            {"name": "id", "type": "text", "label": "Request ID"},
            {"name": "version", "type": "text", "label": "Version"},
            {"name": "issueInstantDateFormat", "type": "text", "label": "Issue instant date format"},
            {"name": "issuer", "type": "text", "label": "Issuer (service provider entity ID)"},
            {"name": "assertionConsumerServiceURL", "type": "text", "label": "Assertion consumer service URL"},
            {"name": "forceAuthn", "type": "text", "label": "ForceAuthn"},
            {"name": "isPassive", "type": "text", "label": "IsPassive"}
        ]},
        {"name": "keyStore", "type": "group", "label": "Service provider key store", "fields": [
            {"name": "keyStorePath", "type": "text", "label": "Key store path"},
            {"name": "keyStorePassword", "type": "password", "label": "Key store password"},
            {"name": "alias", "type": "text", "label": "Key alias"},
            {"name": "privateKeyPassword", "type": "password", "label": "Private key password"}
        ]},
        {"name": "oauthConfig", "type": "group", "label": "OAuth 2.0 / OpenID Connect", "fields": [
            {"name": "clientId", "type": "text", "label": "Client ID"},
            {"name": "clientSecret", "type": "password", "label": "Client secret"},
            {"name": "issuer", "type": "text", "label": "Issuer"},
            {"name": "redirectUri", "type": "text", "label": "Redirect URI"},
            {"name": "usernameClaim", "type": "text", "label": "User name claim"},
            {"name": "scope", "type": "text", "label": "Scope (openid offline_access ...)"}
        ]}
    ]
}
