// Stand-in for the Wireless Messaging API (JSR 120), the client side of the SMS billing service,
// which no registry serves: a message to send.
package javax.wireless.messaging;

public interface Message {}
