/*
 * Registers progress objects by ID in a concurrent map, so process threads and polling clients can
 * add, read, cancel and remove them at the same time. Null IDs and null objects are ignored, or
 * answered with null.
 */
package obvatia.callback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/** The server's register of running processes' progress objects (see ICallbackManager). */
@Component
public class CallbackManager implements ICallbackManager {

    /**
     * ConcurrentHashMap rejects null keys and values, which is why each method below guards
     * against null before touching the map.
     */
    private final Map<String, CallbackObject> callbackObjects = new ConcurrentHashMap<>();

    @Override
    public void addCallbackObject(CallbackObject callbackObject) {
        if (callbackObject != null) {
            // An object whose ID is already registered replaces the earlier one.
            callbackObjects.put(callbackObject.getId(), callbackObject);
        }
    }

    @Override
    public CallbackObject getCallbackObject(String id) {
        return id == null ? null : callbackObjects.get(id);
    }

    @Override
    public void removeCallbackObject(String id) {
        if (id != null) {
            callbackObjects.remove(id);
        }
    }

    @Override
    public void cancelProcess(String id) {
        CallbackObject callbackObject = getCallbackObject(id);
        if (callbackObject != null) {
            // Cancelling only sets the object's flag; an unknown ID does nothing.
            callbackObject.cancelProcess();
        }
    }
}
