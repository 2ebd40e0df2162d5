/*
 * The three tunnel states the main screen distinguishes: up, being set up and down.
 */
package modules.vpn.util;

/**
 * The tunnel's state as the main screen shows it.
 */
public enum ConnectionState {
    CONNECTED,
    CONNECTING,
    NOT_CONNECTED
}
