/*
 * Stand-in for the phone's SMS: MicroEmulator 2.0.4 opens "sms://..." as the class
 * org.microemu.cldc.sms.Connection (ClosedConnection.open). Each message sent through it is
 * printed to standard output as "SMS to <address>: <text>" instead of being sent. Not packed into
 * the MIDlet jar; built into target/app-wma.jar, which run.sh puts on MicroEmulator's class path.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    /**
     * The type argument is ignored, so every message is text; WMA would return a binary message
     * for BINARY_MESSAGE.
     */
    public Message newMessage(String type) {
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
        System.out.flush();
    }

    public void close() {
        address = null;
    }

    static class Text implements TextMessage {

        private String address;

        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
