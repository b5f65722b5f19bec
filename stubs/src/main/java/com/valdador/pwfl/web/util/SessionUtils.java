// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.pwfl.web.util;

import java.util.Optional;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class SessionUtils {

    private SessionUtils() {
    }

    public static void setSessionAttribute(String name, Object value) {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            throw new IllegalStateException("No request bound to the current thread");
        }
        attributes.getRequest().getSession().setAttribute(name, value);
    }

    public static Optional<Object> findSessionAttribute(String name) {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpSession session = attributes == null ? null : attributes.getRequest().getSession(false);
        return session == null ? Optional.empty() : Optional.ofNullable(session.getAttribute(name));
    }
}
