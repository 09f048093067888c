/*
 * Declares the Servoy helpers that plugins use without depending on one Servoy version. They cover
 * table, server and column metadata of foundsets and records, solution modules, sorting and
 * deleting in foundsets, popup menus built from script values, and running script functions. An
 * implementation is bound to a client through getInstance, and getServer4ApplicationServer hands
 * out the matching server-side support.
 */
package com.drmaison.plugin.support;

import com.servoy.j2db.dataprocessing.IClient;
import com.servoy.j2db.dataprocessing.IFoundSet;
import com.servoy.j2db.dataprocessing.IRecord;
import com.servoy.j2db.persistence.ITable;
import com.servoy.j2db.plugins.IClientPluginAccess;

import java.util.ArrayList;

import javax.swing.JPopupMenu;

import org.mozilla.javascript.Function;

/**
 * The Servoy functions other plugins call, independent of the Servoy version.
 */
public interface IServoyUtils
{
	public boolean deleteRecord(IFoundSet foundset, int index);

	public String[] getCalcNames(IFoundSet foundset);

	public ArrayList<String> getCalcNamesAsArrayList(IFoundSet foundset);

	public String[] getColumnNames(IFoundSet foundset);

	public String[] getColumnNames(IRecord record);

	public ArrayList<String> getColumnNamesAsArrayList(IFoundSet foundset);

	public ArrayList<String> getColumnNamesAsArrayList(IRecord record);

	public IClient getIClient(String clientId);

	/**
	 * Returns a helper bound to the given client access; the tests call it on an instance that was
	 * itself created with a null access.
	 */
	public IServoyUtils getInstance(IClientPluginAccess access);

	public String getModuleName(String formName);

	public String[] getModules();

	public String[] getRowIdentColumnNames(IRecord record);

	public IApplicationServerSupport getServer4ApplicationServer();

	public String getServerName(IFoundSet foundset);

	public String getServerName(IRecord record);

	public ITable getTable(IFoundSet foundset);

	public ITable getTable(IRecord record);

	public String getTableName(IFoundSet foundset);

	public String getTableName(IRecord record);

	public IFoundSet getRelatedFoundset(IRecord record, String relationName);

	public void sortFoundset(IFoundSet foundset, String sortString);

	public JPopupMenu createJPopupMenu(Object methodArguments);

	public JPopupMenu createJPopupMenuFromMethodResult(Object methodResult);

	/**
	 * The Servoy 8 test expects the function's result when async is false, and null when it is
	 * true, with the function running later.
	 */
	public Object executeMethod(IClientPluginAccess access, Function method, Object[] methodArgs, boolean async);

	public void executeMethod(IClientPluginAccess access, Function method, Object[] methodArgs);
}
