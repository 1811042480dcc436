/*
 * Loads the wsclient_messages resource bundle once, when the class is initialized, and serves its
 * texts through one shared instance. An unknown key makes getString throw
 * MissingResourceException, as ResourceBundle does.
 */
package com.ge.dspmicro.wsclient.impl.jsr356;

import java.util.ResourceBundle;

/**
 * Messages of this bundle, read from the wsclient_messages properties.
 */
public class WebSocketClientResources {
    private static final WebSocketClientResources INSTANCE = new WebSocketClientResources();

    private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.wsclient.impl.jsr356.wsclient_messages");

    /**
     * @return the shared instance
     */
    public static WebSocketClientResources getInstance() {
        return INSTANCE;
    }

    /**
     * @param key the message key
     * @return the message
     */
    public String getString(String key) {
        return bundle.getString(key);
    }
}
