/*
 * Holds per-type encoders and hands them to a JsonWriter that turns an object graph into JSON
 * text. Object encoders and value encoders live in two maps that stay disjoint, because
 * registering a type in one removes it from the other. String, Boolean and Date get value encoders
 * in the constructor, and any type found in neither map goes to the fallback encoder, which
 * throws. Each write builds a fresh JsonWriter from the live maps, the fallback and the null
 * setting.
 */
package app.json;

import app.descriptor.EncodingException;
import app.descriptor.ObjectEncoder;
import app.descriptor.ObjectEncoderContext;
import app.descriptor.ObjectWriter;
import app.descriptor.ValueEncoder;
import app.descriptor.ValueEncoderContext;

import app.config.Configurator;
import app.config.EncoderConfig;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class JsonEncoder implements EncoderConfig {
   /**
    * Default fallback for types in neither map; it always throws an EncodingException naming the
    * value's class.
    */
   private static final ObjectEncoder UNSUPPORTED_ENCODER = (value, context) -> {
      encodeUnsupported(value, (ObjectEncoderContext)context);
   };
   private static final ValueEncoder STRING_ENCODER = (value, context) -> {
      encodeStringValue((String)value, (ValueEncoderContext)context);
   };
   private static final ValueEncoder BOOLEAN_ENCODER = (value, context) -> {
      encodeBooleanValue((Boolean)value, (ValueEncoderContext)context);
   };
   private static final DateEncoder DATE_ENCODER = new DateEncoder();
   private final Map objectEncoders = new HashMap();
   private final Map valueEncoders = new HashMap();
   private ObjectEncoder fallbackEncoder;
   /**
    * Forwarded to each JsonWriter; false until setIgnoreNulls changes it.
    */
   private boolean ignoreNulls;

   public JsonEncoder() {
      this.fallbackEncoder = UNSUPPORTED_ENCODER;
      this.ignoreNulls = false;
      this.registerValueEncoder(String.class, STRING_ENCODER);
      this.registerValueEncoder(Boolean.class, BOOLEAN_ENCODER);
      this.registerValueEncoder(Date.class, DATE_ENCODER);
   }

   public static void encodeUnsupported(Object value, ObjectEncoderContext context) {
      throwNoEncoder(value, context);
   }

   public static void encodeStringValue(String value, ValueEncoderContext context) throws IOException {
      encodeString(value, context);
   }

   public static void encodeBooleanValue(Boolean value, ValueEncoderContext context) throws IOException {
      encodeBoolean(value, context);
   }

   private static void throwNoEncoder(Object value, ObjectEncoderContext context) {
      // value.getClass() makes a null value fail with a NullPointerException instead of the
      // EncodingException.
      throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
   }

   private static void encodeString(String value, ValueEncoderContext context) throws IOException {
      context.value(value);
   }

   private static void encodeBoolean(Boolean value, ValueEncoderContext context) throws IOException {
      context.value(value);
   }

   public ObjectWriter createObjectWriter() {
      return new ObjectWriter() {
         public void write(Object object, Writer writer) throws IOException {
            // The maps are read through JsonEncoder.this at write time, not copied, so this
            // ObjectWriter also sees encoders registered after it was created.
            JsonWriter jsonWriter = new JsonWriter(writer, JsonEncoder.this.objectEncoders, JsonEncoder.this.valueEncoders, JsonEncoder.this.fallbackEncoder, JsonEncoder.this.ignoreNulls);
            jsonWriter.writeObject(object, false);
            jsonWriter.finish();
         }
      };
   }

   public JsonEncoder configure(Configurator configurator) {
      // The configurator gets this encoder to register its own encoders on, and returning this
      // allows chaining.
      configurator.configure(this);
      return this;
   }

   public JsonEncoder setIgnoreNulls(boolean ignoreNulls) {
      this.ignoreNulls = ignoreNulls;
      return this;
   }

   @Override
   public JsonEncoder registerEncoder(Class type, ObjectEncoder encoder) {
      this.objectEncoders.put(type, encoder);
      // Removing from the other map keeps each type in one map only, so registering String here
      // replaces the built-in string value encoder.
      this.valueEncoders.remove(type);
      return this;
   }

   public JsonEncoder registerValueEncoder(Class type, ValueEncoder encoder) {
      this.valueEncoders.put(type, encoder);
      this.objectEncoders.remove(type);
      return this;
   }

   private static final class DateEncoder implements ValueEncoder {
      private static final DateFormat FORMAT;

      static {
         // Writes a UTC timestamp with millisecond precision and a literal Z suffix; the next line
         // sets UTC so that the suffix is correct.
         FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
         FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
      }

      public void encode(Object value, Object context) throws IOException {
         encodeDate((Date)value, (ValueEncoderContext)context);
      }

      public void encodeDate(Date date, ValueEncoderContext context) throws IOException {
         context.value(FORMAT.format(date));
      }
   }
}
