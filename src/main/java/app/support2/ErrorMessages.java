/*
 * Picks a readable message for an exception, preferring its direct cause: that cause's localized
 * message, else its toString, else the same two from the exception itself; null gives an empty
 * string.
 */
package app.support2;

public class ErrorMessages {
   public static String getErrorMessage(Exception exception) {
      if (exception == null) {
         return "";
      } else {
         Throwable cause = exception.getCause();
         String message;
         if (cause != null) {
            message = cause.getLocalizedMessage();
            return !StringUtils.isEmpty(message) ? message : cause.toString();
         } else {
            message = exception.getLocalizedMessage();
            return !StringUtils.isEmpty(message) ? message : exception.toString();
         }
      }
   }
}
