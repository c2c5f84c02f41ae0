/*
 * Annotation kept at run time, so it can be read by reflection from a method or a type.
 */
package obvatia.dal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Like AbsTransactional, for server work that runs without a user session (a server transaction). */
@Target(value = {ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AbsServerTransactional {
    // By default the method joins an open transaction or starts one.
    AbsPropagation propagation() default AbsPropagation.REQUIRED;

    boolean doCommit() default false;

    Class<? extends Exception>[] throwToCaller() default {};
}
