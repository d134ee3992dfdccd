// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves. The emulator has
// no "sms" protocol, so Connector.open("sms://...") fails and every purchase answers unpaid.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
  String TEXT_MESSAGE = "text";

  Message newMessage(String type);

  void send(Message message) throws IOException;
}
