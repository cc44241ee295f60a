/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface
 * javax.wireless.messaging.MessageConnection, which the handset provides and the emulator's jars
 * lack. Only the members the program calls (ShareManager.sendSms; close() comes from
 * javax.microedition.io.Connection). Compiled for the emulator run only; not packed into the
 * MIDlet jar.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    /**
     * type is "text" for a TextMessage.
     */
    Message newMessage(String type);

    void send(Message message) throws IOException, InterruptedIOException;
}
