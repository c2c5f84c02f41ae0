package obvatia.common;

/** A class of the server's common part, so that its version (the manifest of its jar) can be found. */
public class ManifestCommonDummy {
}
