/*
 * Declares the single accessor for objects that can supply a Representation.
 */
package com.renletro.service.response;

public interface ProvidesMIMEFactory {

	public Representation getRepresentation();

}
