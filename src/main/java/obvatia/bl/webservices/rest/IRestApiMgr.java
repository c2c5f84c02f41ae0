package obvatia.bl.webservices.rest;

/** The managers behind the REST APIs. */
public interface IRestApiMgr {
}
