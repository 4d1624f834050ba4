package app.support2;

public class StringUtils {
   public static boolean isEmpty(String s) {
      // Only null and zero length count as empty; a text of blanks does not.
      return s == null || s.length() == 0;
   }

   /**
    * Equal texts, or both null.
    */
   public static boolean areEqual(String a, String b) {
      return a == null ? b == null : a.equals(b);
   }

   /**
    * Trims surrounding blanks; null gives an empty text.
    */
   public static String normalize(String s) {
      return s == null ? "" : s.trim();
   }
}
