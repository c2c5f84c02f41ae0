/*
 * Names three server libraries, each tied to a jar name and a class name. All three constants give
 * the same jar and the same class, so code that loads by these values reaches the same jar for
 * each.
 */
package obvatia.bl;

/** The libraries of the server whose versions must match, with their jar and main class. */
public enum VersionEnum {
    SERVER_IMPL("abs-server.jar", "obvatia.bl.Main"),
    SERVER_API("abs-server.jar", "obvatia.bl.Main"),
    SERVER_COMMON("abs-server.jar", "obvatia.bl.Main");

    private final String libraryName;
    private final String classToInstantiate;

    VersionEnum(String libraryName, String classToInstantiate) {
        this.libraryName = libraryName;
        this.classToInstantiate = classToInstantiate;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getClassToInstantiate() {
        return classToInstantiate;
    }
}
