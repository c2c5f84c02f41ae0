/*
 * Guards updates of a packing note per workstation. Before the annotated method runs,
 * getPackingNoteID finds the argument bound to packingNoteID. checkPermission then loads that note
 * through pdPackingNote and compares its workstation with the session's workstation ID from
 * ServerSessionMgr. On a mismatch it loads the workstation through pdWorkstation and throws a
 * localized ServerArchipelException. Otherwise it proceeds with the original arguments.
 */
package obvatia.rest.client.controllers.aspect;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.lang.annotation.Annotation;
import java.text.MessageFormat;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Wraps any method annotated with CheckPackingNotePermissionToUpdate and refuses the call when the
 * packing note that its packingNoteID argument names is in process at another workstation than
 * the one of the session, as a pick list is refused to a second workstation.
 */
@Aspect
@Component
public class CheckPackingNotePermissionToUpdateAspect {

	private static final String PACKING_NOTE_ID = "packingNoteID";

	private PDPackingNote pdPackingNote;
	private PDWorkstation pdWorkstation;

	@Around("@annotation(CheckPackingNotePermissionToUpdate)")
	public Object checkPermission(ProceedingJoinPoint joinPoint) throws Throwable {
		long packingNoteID = getPackingNoteID(joinPoint);
		// Zero, or the -1 that getPackingNoteID returns, skips the check, so methods without such
		// an argument proceed unchecked.
		if (packingNoteID > 0) {
			PackingNote packingNote = new PackingNote(packingNoteID);
			pdPackingNote.loadInfo(packingNote);
			Workstation workstation = packingNote.getInProcessAtWorkStation();
			// A note in process at no workstation, or at the session's own, passes: a note held by
			// workstation 7 proceeds when the session is on 7 and throws when it is on 3.
			if (workstation != null && workstation.getID() != ServerSessionMgr.getCurrentSession().getWorkstationID()) {
				pdWorkstation.loadInfo(workstation); // its code and description for the message
				ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
				throw new ServerArchipelException(MessageFormat.format(res.getString("msgPackingNoteInProcessAtOtherWorkstation"),
						String.valueOf(packingNote.getNoteNumber()), workstation.getCode(), workstation.getDescription()));
			}
		}
		return joinPoint.proceed();
	}

	/** The argument bound to the request's packingNoteID (path variable or parameter), -1 if none. */
	private static long getPackingNoteID(ProceedingJoinPoint joinPoint) {
		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		Annotation[][] annotations = signature.getMethod().getParameterAnnotations();
		String[] names = signature.getParameterNames();
		Object[] args = joinPoint.getArgs();
		for (int i = 0; i < args.length; i++) {
			// Parameter names may be unavailable, which leaves the name null. An annotation with a
			// non-empty name then supplies it, and one with an empty name keeps the parameter
			// name.
			String name = names != null ? names[i] : null;
			for (Annotation annotation : annotations[i]) {
				if (annotation instanceof PathVariable pathVariable && !pathVariable.name().isEmpty())
					name = pathVariable.name();
				else if (annotation instanceof RequestParam requestParam && !requestParam.name().isEmpty())
					name = requestParam.name();
			}
			// Only a Long argument matches, since a primitive long parameter arrives boxed, and
			// the first match wins.
			if (PACKING_NOTE_ID.equals(name) && args[i] instanceof Long id)
				return id;
		}
		return -1;
	}
}
