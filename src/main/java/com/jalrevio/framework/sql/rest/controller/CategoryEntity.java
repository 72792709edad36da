/*
 * Runtime annotation giving a subclass the category and entity names its handlers use.
 */
package com.jalrevio.framework.sql.rest.controller;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CategoryEntity {
	public String category();
	public String entity();
}
