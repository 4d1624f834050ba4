package app.support2;

public class TaggedValue {
   public final String text;
   public final int count;
   public final Boolean enabled;

   public TaggedValue(String text, int count, boolean enabled) {
      this.text = text;
      this.count = count;
      this.enabled = enabled;
   }
}
