/*
 * Marker interface with no methods; implementers have nothing to provide.
 */
package com.jalrevio.framework.sql.db.api;

public interface APIManager {
}
