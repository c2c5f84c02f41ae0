package obvatia.dal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Placed on a class, it applies to every method; a method annotation overrides it.
 */
@Target(value = {ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AbsTransactional {
    /**
     * Does the current transaction join in existing transaction
     */
    AbsPropagation propagation() default AbsPropagation.REQUIRED;

    /**
     * commit after successful method invocation
     */
    boolean doCommit() default false;

    /**
     * batch mode. false => realtime mode
     */
    boolean batchMode() default false;

    /**
     * reset all package states to default
     */
    boolean resetPackageState() default false;

    /**
     * these exceptions are rethrown to the caller without being handled by the aspect
     */
    Class<? extends Exception>[] throwToCaller() default {};

}
