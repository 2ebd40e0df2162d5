/*
 * Declares a final class with no fields or methods of its own.
 */
package app.state;

public final class ConnectionLevelMap {
}
