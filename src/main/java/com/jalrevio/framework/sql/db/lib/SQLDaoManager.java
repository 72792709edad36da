/*
 * Subclasses supply a SQLDao; getById looks a row up by its first primary key and wraps it as a
 * DynaBean.
 */
package com.jalrevio.framework.sql.db.lib;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.DynaBean;

public abstract class SQLDaoManager {
    public abstract SQLDao getDao();
    public DynaBean getById(String id) throws InvocationTargetException, IllegalAccessException {
        SQLDao dao = getDao();
        return dao.getDynaBean(dao.getById(id));
    }
}
