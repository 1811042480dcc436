/*
 * Unchecked exception carrying a message and a cause, so failures of the client container can be
 * thrown without being declared.
 */
package com.ge.dspmicro.wsclient.impl.jsr356;

/**
 * Unchecked failure of the WebSocket client container.
 */
public class WebSocketClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     * @param cause the cause
     */
    public WebSocketClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
