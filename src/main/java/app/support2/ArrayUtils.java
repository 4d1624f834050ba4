package app.support2;

import java.util.Arrays;

public class ArrayUtils {
   public static Object[] append(Object[] array, Object element) {
      Object[] result = Arrays.copyOf(array, array.length + 1);
      result[array.length] = element;
      return result;
   }

   public static Object[] remove(Object[] array, Object element) {
      for(int index = 0; index < array.length; ++index) {
         if (array[index] == element) {
            Object[] result = Arrays.copyOf(array, array.length - 1);

            for(; index < result.length; ++index) {
               result[index] = array[index + 1];
            }

            return result;
         }
      }

      return array;
   }
}
