/*
 * Declares a Handler subclass that adds no behavior of its own.
 */
package app.messaging;

import android.os.Handler;

public class MessageHandler extends Handler {
}
