/*
 * Creates response objects of a requested JSONResponse subtype.
 */
package it.cyvonor.rest.client;

import it.cyvonor.rest.marshalling.response.JSONResponse;

public interface ResponseTypeFactory  {
	public <T extends JSONResponse> T newInstance(Class<T> clazz);
}
