/*
 * Looks up database connections by name and lists the names available, declaring the checked
 * exceptions that lookup and listing may raise.
 */
package com.jalrevio.framework.sql.rest.Impl;

import com.jalrevio.framework.sql.db.lib.DatabaseConnection;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.List;

public interface  ConnectionList  {


	
	DatabaseConnection getByName(String connectionName) throws InvocationTargetException, IllegalAccessException;
	List<String> listConnectionNames() throws RemoteException;	

	
}
