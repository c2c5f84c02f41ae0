package obvatia.rest.controllers;

import obvatia.spring.IABSInjectable;

/**
 * Marks the server's REST controllers: their collaborators (PD..., services, mappers) are plain
 * fields that the DependencyInjector fills.
 */
public interface GenericController extends IABSInjectable {
}
