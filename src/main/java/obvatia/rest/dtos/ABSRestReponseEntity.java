/*
 * Empty serializable base that gives results and errors one common body type for a ResponseEntity.
 */
package obvatia.rest.dtos;

import java.io.Serializable;

/**
 * The common type of the bodies that the REST APIs answer with, results and errors alike.
 */
public abstract class ABSRestReponseEntity implements Serializable {
	private static final long serialVersionUID = 1L;
}
