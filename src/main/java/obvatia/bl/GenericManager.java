package obvatia.bl;

/**
 * Base of the managers, the services that clients call (through their IxxxMgr interfaces): the
 * session, messages and generic persistence of GenericService.
 */
public abstract class GenericManager extends GenericService {
}
