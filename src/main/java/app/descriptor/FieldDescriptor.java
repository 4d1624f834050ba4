/*
 * Holds a field name plus at most one annotation per annotation type, built either empty through
 * create or step by step through Builder. Builder.build copies the collected map, so a descriptor
 * never changes after it is built. Equality and hashing combine the name with the whole annotation
 * map.
 */
package app.descriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes a field by its name and a set of annotation properties keyed by annotation type.
 */
public final class FieldDescriptor {
    private final String name;
    /**
     * Maps each annotation type to its annotation instance. It is always an empty or unmodifiable
     * map, since the private constructor is reached only through create and Builder.build.
     */
    private final Map properties;

    private FieldDescriptor(String name, Map properties) {
        this.name = name;
        this.properties = properties;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static FieldDescriptor create(String name) {
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null when no annotation of exactly that type was added, because keys come from
     * annotationType() of each added annotation.
     */
    public Annotation getProperty(Class type) {
        return (Annotation) properties.get(type);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FieldDescriptor)) {
            return false;
        }

        final FieldDescriptor that = (FieldDescriptor) other;
        // name must be non-null here and in hashCode, or both throw NullPointerException.
        return this.name.equals(that.name) && this.properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + properties.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "FieldDescriptor{" +
                "name=" + name +
                ", properties=" + properties.values() +
                '}';
    }

    public static final class Builder {
        private final String name;
        private Map annotations = null;

        Builder(String name) {
            this.name = name;
        }

        public FieldDescriptor build() {
            // Copying before wrapping means later addProperty calls on the same builder do not
            // show up in descriptors already built.
            return new FieldDescriptor(name, this.annotations == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap(this.annotations)));
        }

        public Builder addProperty(Annotation annotation) {
            if (this.annotations == null) {
                this.annotations = new HashMap();
            }
            // Keyed by annotation type, so adding a second annotation of the same type replaces
            // the first.
            this.annotations.put(annotation.annotationType(), annotation);
            return this;
        }
    }
}
