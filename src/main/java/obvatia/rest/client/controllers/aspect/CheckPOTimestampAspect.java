/*
 * Around advice for methods annotated CheckPOTimestamp that refuses an update when the stored
 * object has changed since the client read it. It finds the request-body resource argument and
 * takes the persistent-object class from the resource's generic superclass. It then loads the
 * stored update info by that class's simple name and the resource ID and compares the timestamps.
 * A mismatch throws RecordChangedException with a localized message naming the last user to change
 * the record. Any other failure during the check is only logged, and the target method still runs.
 */
package obvatia.rest.client.controllers.aspect;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.RecordChangedException;
import obvatia.rest.client.entities.PersistentResource;
import obvatia.util.ABSResourceBundle;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;

@Aspect
@Component
public class CheckPOTimestampAspect {

	private AppServerCache appServerCache;

	protected final Logger logger = LogManager.getLogger();

	@Around("@annotation(CheckPOTimestamp)")
	public Object checkTimestamp(ProceedingJoinPoint joinPoint) throws Throwable {
		// Set just before the target runs inside the try, so an exception from the target itself
		// is rethrown instead of being logged and followed by a second call of the target.
		boolean proceeded = false;
		try {
			PersistentResource<PersistentObject> persistentResource = getPersistentResourceArgumentDecoratedWithRequestBody(joinPoint);
			if (persistentResource == null) {
				logger.debug("Could not find any argument of type PersistentResource decorated with the @RequestBody annotation in method " + joinPoint.getSignature());
				proceeded = true;
				return joinPoint.proceed();
			}
			// Takes the first type argument of the resource class's generic superclass, e.g. a
			// resource extending PersistentResource<Customer> yields Customer; a class without a
			// parameterized superclass fails the cast and falls into the generic catch, skipping
			// the check.
			Class<PersistentObject> persistentObjectClass = (Class<PersistentObject>)((ParameterizedType)persistentResource.getClass().
				getGenericSuperclass()).getActualTypeArguments()[0];
			POUpdateInfo poUpdateInfo = PersistenceDelegate.getPOUpdateInfo(persistentObjectClass.getSimpleName(), persistentResource.getId());
			// The stored timestamp is compared with equals against the one sent by the client; any
			// difference, earlier or later, counts as a change.
			if (!poUpdateInfo.getTimestamp().equals(persistentResource.getTimestamp())) {
				ABSResourceBundle res = ABSResourceBundle.getBundle(
					"ServerMessages_Res");
				throw new RecordChangedException(poUpdateInfo, MessageFormat.format(res.getString("msgRecordChanged"),
					appServerCache.getSysUserName(poUpdateInfo.getSystemUserID()), poUpdateInfo.getTimestamp()));
			}
		}
		catch (RecordChangedException rce) {
			// Rethrown explicitly so the broader Exception handler below does not log it and let
			// the call proceed.
			throw rce;
		}
		catch (Exception ex) {
			if (proceeded)
				throw ex;
			logger.debug("An exception has occurred while trying to check the timestamp of " + joinPoint + ": " + ex);
		}
		// Reached when the timestamps match or when the check itself failed and was only logged.
		return joinPoint.proceed();
	}

	public PersistentResource<PersistentObject> getPersistentResourceArgumentDecoratedWithRequestBody(ProceedingJoinPoint joinPoint) {
		MethodSignature methodSignature = (MethodSignature)joinPoint.getSignature();
		Method method = methodSignature.getMethod();
		Parameter[] parameterList = method.getParameters();
		int argumentIndex = 0;
		for (Parameter parameter : parameterList) {
			if (parameter.isAnnotationPresent(RequestBody.class)
				&& PersistentResource.class.isAssignableFrom(parameter.getType()))
				return (PersistentResource<PersistentObject>)joinPoint.getArgs()[argumentIndex];
			argumentIndex++;
		}
		return null;
	}

}
