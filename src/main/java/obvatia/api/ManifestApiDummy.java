package obvatia.api;

/** A class of the server's API part, so that its version (the manifest of its jar) can be found. */
public class ManifestApiDummy {
}
