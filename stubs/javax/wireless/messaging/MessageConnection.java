// Stand-in for the handset's WMA (JSR-120) API, which no registry serves: only the members the game calls.
// The handset's Connector.open("sms://...") hands out the implementation; the emulator has none.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
