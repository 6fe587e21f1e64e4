package beldetia.marvin.services;

/**
 * The type of the editors in which a user makes a descriptor of a kind of service.
 */
public interface ServiceDescriptorEditor {
}
