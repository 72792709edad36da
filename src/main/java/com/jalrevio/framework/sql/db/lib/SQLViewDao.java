/*
 * Concrete DAO that only forwards its manager and entity name to SQLDao.
 */
package com.jalrevio.framework.sql.db.lib;

public class SQLViewDao extends SQLDao {

	String[] columns = null;

	public SQLViewDao(SQLApplicationManger sqlManager, String entity) {

		super(sqlManager, entity);

	}

}
