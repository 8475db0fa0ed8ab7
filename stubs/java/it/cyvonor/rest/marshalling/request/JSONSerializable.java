/*
 * Stand-in for the it.cyvonor REST library's marshalling classes, which are not available; written from their callers.
 */
package it.cyvonor.rest.marshalling.request;

/**
 * A request body that writes its own JSON text.
 */
public interface JSONSerializable {

    String toJSON();
}
