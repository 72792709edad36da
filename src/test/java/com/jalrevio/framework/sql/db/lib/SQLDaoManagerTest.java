/*
 * Checks SQLDaoManager.getById on a DAO over the reset owner table: the string id "3" finds the
 * row saved with the Long 3, and the row comes back as a DynaBean.
 */
package com.jalrevio.framework.sql.db.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrevio.framework.TestDatabases;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.junit.jupiter.api.Test;

class SQLDaoManagerTest {

	@Test
	void getByIdGivesTheRowAsADynaBean() throws Exception {
		SQLApplicationManger sqlManager = new SQLApplicationManger(TestDatabases.ownersAndPets());
		Map<String, Object> owner = new HashMap<String, Object>();
		owner.put("id", 3L);
		owner.put("name", "Eve");
		sqlManager.getDAO("owner").save(owner);
		// The anonymous subclass supplies the owner DAO through getDao.
		SQLDaoManager manager = new SQLDaoManager() {
			@Override
			public SQLDao getDao() {
				return sqlManager.getDAO("owner");
			}
		};
		DynaBean bean = manager.getById("3");
		assertEquals("Eve", bean.get("name"));
		// The id comes back as a Long even though it was looked up by the string "3".
		assertEquals(3L, bean.get("id"));
	}
}
