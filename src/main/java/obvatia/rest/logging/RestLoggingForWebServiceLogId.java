package obvatia.rest.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * The following annotation needs to be placed on a Controller method which
 * is using a logging process based on WebServiceLog ID (different than simple logging).
 * */


@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RestLoggingForWebServiceLogId {

}
