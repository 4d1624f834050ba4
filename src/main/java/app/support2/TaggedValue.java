/*
 * Immutable host, port and secure triple; secure is boxed from a boolean, so it is never null.
 */
package app.support2;

public class TaggedValue {
   public final String host;
   public final int port;
   public final Boolean secure;

   public TaggedValue(String host, int port, boolean secure) {
      this.host = host;
      this.port = port;
      this.secure = secure;
   }
}
