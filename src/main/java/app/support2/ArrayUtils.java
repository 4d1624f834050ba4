/*
 * Array helpers: append and remove return a new array when they change something and never modify
 * their argument, and contains scans an int array.
 */
package app.support2;

import java.util.Arrays;

public class ArrayUtils {
   public static <T> T[] append(T[] array, T element) {
      T[] result = Arrays.copyOf(array, array.length + 1);
      result[array.length] = element;
      return result;
   }

   public static <T> T[] remove(T[] array, T element) {
      for(int index = 0; index < array.length; ++index) {
         // Matches by reference (==), not equals, and removes only the first match, shifting later
         // elements left by one.
         if (array[index] == element) {
            T[] result = Arrays.copyOf(array, array.length - 1);

            for(; index < result.length; ++index) {
               result[index] = array[index + 1];
            }

            return result;
         }
      }

      // With no match the argument itself comes back, not a copy.
      return array;
   }

   public static boolean contains(int[] array, int value) {
      for (int item : array) {
         if (item == value) {
            return true;
         }
      }

      return false;
   }
}
