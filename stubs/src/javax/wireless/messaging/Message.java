/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface javax.wireless.messaging.Message,
 * which the handset provides and the emulator's jars lack. Only the members the program calls
 * (ShareManager.sendSms). Compiled for the emulator run only; not packed into the MIDlet jar.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
