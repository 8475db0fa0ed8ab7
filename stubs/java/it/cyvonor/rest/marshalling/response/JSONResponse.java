/*
 * Stand-in for the it.cyvonor REST library's marshalling classes, which are not available; written from their callers.
 */
package it.cyvonor.rest.marshalling.response;

/**
 * Base type of the objects a JSON response body is read into.
 */
public abstract class JSONResponse {
}
