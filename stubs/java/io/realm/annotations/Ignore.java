// Stand-in for the Realm library, written for this project (not the Realm library itself).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model field that is not stored: it is neither copied into the store nor saved to disk,
 * so objects read back from the store have it at its constructor value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
