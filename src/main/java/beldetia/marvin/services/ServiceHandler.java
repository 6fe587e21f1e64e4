package beldetia.marvin.services;

/**
 * Base of the handlers that call a kind of service; each kind of handler has a
 * callService of its own descriptor type.
 */
public abstract class ServiceHandler {
}
