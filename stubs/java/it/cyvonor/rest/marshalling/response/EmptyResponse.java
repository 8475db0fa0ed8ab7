/*
 * Stand-in for the it.cyvonor REST library's marshalling classes, which are not available; written from their callers.
 */
package it.cyvonor.rest.marshalling.response;

/**
 * The answer of a call whose response carries no fields.
 */
public class EmptyResponse extends JSONResponse {
}
