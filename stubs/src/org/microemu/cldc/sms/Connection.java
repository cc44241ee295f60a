/*
 * Stand-in for the handset's SMS sending (the "sms://" protocol of JSR-120). MicroEmulator opens
 * "sms://..." through the class org.microemu.cldc.sms.Connection, which it finds on its class
 * path (ClosedConnection.open). Nothing is sent: each message is appended, as one line
 * "<number>\t<text>", to the file named by the system property sms.outbox (default
 * sms-outbox.txt in the working directory), UTF-8, with backslash, newline and carriage return
 * in the text written as \\, \n and \r. For the emulator run only; not packed into the MIDlet jar.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    public static final String OUTBOX_PROPERTY = "sms.outbox";
    public static final String DEFAULT_OUTBOX = "sms-outbox.txt";

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new SmsConnection(name);
    }

    /**
     * The number of an "sms://number[:port]" address, or the address itself when it has no
     * scheme.
     */
    static String numberOf(String address) {
        if (address == null) {
            return "";
        }
        String number = address;
        if (number.startsWith("sms://")) {
            number = number.substring(6);
        }
        int colon = number.indexOf(':');
        if (colon >= 0) {
            number = number.substring(0, colon);
        }
        return number;
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static synchronized void append(String number, String text) throws IOException {
        String file = System.getProperty(OUTBOX_PROPERTY);
        if (file == null || file.length() == 0) {
            file = DEFAULT_OUTBOX;
        }
        OutputStream out = new FileOutputStream(file, true);
        try {
            out.write((number + "\t" + escape(text) + "\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    static final class SmsConnection implements MessageConnection {
        private final String address;
        private boolean closed;

        SmsConnection(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            if (!"text".equals(type)) {
                throw new IllegalArgumentException("unsupported message type: " + type);
            }
            return new SmsTextMessage(address);
        }

        public void send(Message message) throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            if (!(message instanceof SmsTextMessage)) {
                throw new IllegalArgumentException("not a text message of this connection");
            }
            SmsTextMessage text = (SmsTextMessage) message;
            String to = text.address != null ? text.address : address;
            append(numberOf(to), text.payload);
        }

        public void close() throws IOException {
            closed = true;
        }
    }

    static final class SmsTextMessage implements TextMessage {
        String address;
        String payload;

        SmsTextMessage(String address) {
            this.address = address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String data) {
            this.payload = data;
        }
    }
}
