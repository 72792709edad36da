/*
 * Contract for entities that report their runtime type, a serializable identifier, and a public
 * clone.
 */
package com.jalrevio.framework.jpa.domain;

import java.io.Serializable;

public interface Domain {

    public Class<?> getClassType();

	public Serializable getId();


	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	Object clone() throws CloneNotSupportedException;

}
