package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * An "sms" protocol for the tests alone: the emulator looks it up by this name. It refuses, as the
 * phone without one does, unless a test sets accept; then every send goes through.
 */
public class Connection implements ClosedConnection {
  public static boolean accept;

  public static String lastText;

  public javax.microedition.io.Connection open(String name) throws IOException {
    if (!accept)
      throw new IOException("refused");
    return new MessageConnection() {
      public Message newMessage(String type) {
        return new TextMessage() {
          public void setPayloadText(String text) {
            lastText = text;
          }
        };
      }

      public void send(Message message) {
      }

      public void close() {
      }
    };
  }
}
