/*
 * Implements the plugin's Servoy helper interface: deleting records, listing calculation and
 * column names, resolving table and server names, listing modules, building popup menus and
 * running script functions. Every table lookup goes through getTable, which resolves a foundset's
 * data source with the database manager of the stored client plugin access. That access therefore
 * has to be set before any table, name or menu call. Popup building accepts a Popup or an array of
 * menu items, and script results are first unwrapped and then routed to createJPopupMenu.
 * Instances come from the public constructor or from getInstance, which reuses one shared object
 * and replaces its access on each call.
 */
package de.velnetro.plugin.servoy8support;

import com.drmaison.plugin.support.IServoyUtils;
import com.servoy.extensions.plugins.window.menu.AbstractMenuItem;
import com.servoy.extensions.plugins.window.menu.IButtonGroup;
import com.servoy.extensions.plugins.window.menu.IMenuHandler;
import com.servoy.extensions.plugins.window.menu.IMenuItem;
import com.servoy.extensions.plugins.window.menu.IRadioButtonMenuItem;
import com.servoy.extensions.plugins.window.menu.Popup;
import com.servoy.extensions.plugins.window.menu.swing.ScriptableJPopupMenu;
import com.servoy.extensions.plugins.window.menu.swing.SwingMenuHandler;
import com.servoy.j2db.J2DBGlobals;
import com.servoy.j2db.dataprocessing.IClient;
import com.servoy.j2db.dataprocessing.IDatabaseManager;
import com.servoy.j2db.dataprocessing.IFoundSet;
import com.servoy.j2db.dataprocessing.IRecord;
import com.servoy.j2db.persistence.Form;
import com.servoy.j2db.persistence.ITable;
import com.servoy.j2db.persistence.RepositoryException;
import com.servoy.j2db.persistence.Solution;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.plugins.PluginException;
import com.servoy.j2db.scripting.FunctionDefinition;
import com.servoy.j2db.server.shared.ApplicationServerRegistry;
import com.servoy.j2db.util.Debug;
import com.servoy.j2db.util.ServoyException;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;

public class Servoy8Utils implements IServoyUtils
{
	/**
	 * getTable uses this for the database manager, and createJPopupMenu uses it for the menu
	 * handler and for error output.
	 */
	private IClientPluginAccess	access;

	private Servoy8Utils()
	{
	}
	
	public Servoy8Utils(IClientPluginAccess access) {
	  this.access = access;
	}

	@Override
	public boolean deleteRecord(IFoundSet foundset, int index)
	{
		try {
			foundset.deleteRecord(index);
		} catch(ServoyException e) {
			// A failed delete is logged and reported as false.
			Debug.error(e);
			return false;
		}
		return true;
	}
	
	 /**
	  * Type filters passed to foundset.getDataProviderNames to select script calculations or
	  * columns.
	  */
	 private static final int SCRIPTCALCULATIONS = 36;

	private static final int COLUMNS = 38;
	 
	 
	@Override
	public String[] getCalcNames(IFoundSet foundset)
	{
	  return foundset.getDataProviderNames(SCRIPTCALCULATIONS);
	}
	
	 @Override
	 public ArrayList<String> getCalcNamesAsArrayList(IFoundSet foundset) {
	   return getDataProviderNames(foundset, SCRIPTCALCULATIONS);
	 }

	 /**
	  * Reads names from the resolved table, so an unresolvable data source gives an empty array.
	  * The ArrayList variants instead ask the foundset for COLUMNS data providers, and the two
	  * lists need not match.
	  */
	 @Override
	 public String[] getColumnNames(IFoundSet foundset)
	 {
	   ITable table = getTable(foundset);
	   if (table == null) {
	     return new String[0];
	   } // validity check
	 return table.getColumnNames();
	 }

	 @Override
	 public String[] getColumnNames(IRecord record) {
	   return getColumnNames(record.getParentFoundSet());
	 }

	 @Override
	 public ArrayList<String> getColumnNamesAsArrayList(IFoundSet foundset)
	 {
	 return getDataProviderNames(foundset, COLUMNS);
	 }

	 @Override
	 public ArrayList<String> getColumnNamesAsArrayList(IRecord record)
	 {
	 return getColumnNamesAsArrayList(record.getParentFoundSet());
	 }

	 /**
	  * Copies the foundset's data provider names of the given type into a new list in the same
	  * order.
	  */
	 private ArrayList<String> getDataProviderNames(IFoundSet foundset, int type) {
	     String[] calcs = foundset.getDataProviderNames(type);
	     ArrayList<String> result = new ArrayList<String>();
	     for (int i = 0; i < calcs.length; i++) {
	       result.add(calcs[i]);
	     }
	     return result;
	 }

	@Override
	public IClient getIClient(String clientId)
	{
		return ApplicationServerRegistry.get().getServerStatus().getClient(clientId);
	}
	@Override
	public IServoyUtils getInstance(IClientPluginAccess access)
	{
	  // The returned instance is given the access, so its table and menu functions can use it.
	  if (instance == null) {
	    instance = new Servoy8Utils(); 
	  }
	  // Assigned on every call, even when the instance already exists, so the most recent caller's
	  // access applies to everyone sharing the instance.
	  instance.access = access;
	  return instance;
	}
	
	// Singleton
  private static Servoy8Utils instance = null;

	@Override
	public String getModuleName(String formName)
	{
		// Looks the form up in the flattened solution of the singleton service provider. Returns
		// null when either the form or its owning solution is missing.
		Form form = J2DBGlobals.getSingletonServiceProvider().getFlattenedSolution().getForm(formName);
		if (form == null) {
			return null;
		}
		Solution solution = form.getSolution();
		if (solution == null) {
			return null;
		}
		return solution.getName();
	}

	@Override
	public String[] getModules()
	{
		// Produces one name per module solution, in the order the flattened solution returns them.
		Solution[] modules = J2DBGlobals.getSingletonServiceProvider().getFlattenedSolution().getModules();
		String[] result = new String[modules.length];
		for (int i = 0; i < modules.length; i++) {
			Solution solution = modules[i];
			result[i] = solution.getName();
		}
		return result;
	}

	/**
	 * A null foundset gives null, while a table that cannot be resolved gives an empty array.
	 * Otherwise the table's row identifier column names are copied from its iterator.
	 */
	public String[] getRowIdentColumnNames(IFoundSet foundset) {
	  if (foundset == null) {
	    return null;
	  }
	    ITable table = getTable(foundset);
	      
	    if (table == null) return new String[0]; // validity check
	   
	    Iterator<String> iter = table.getRowIdentColumnNames();
	    ArrayList<String> result = new ArrayList<String>();
	    while (iter.hasNext()) {
	      result.add(iter.next());
	    }
	    return result.toArray(new String[result.size()]);
	  }
	  
	  @Override
	  public String[] getRowIdentColumnNames(IRecord record) {
	    if (record == null) {
	      return null;
	    }
	    return getRowIdentColumnNames(record.getParentFoundSet());
	  }

	@Override
	public Servoy8ApplicationServer getServer4ApplicationServer()
	{
		return Servoy8ApplicationServer.getInstance();
	}

	@Override
	public String getServerName(IFoundSet foundset)
	{
		// A null foundset gives null, but an unresolvable table gives an empty string, so callers
		// can tell missing input from a failed lookup. The record and table-name variants keep the
		// same rule.
		if (foundset == null) {
			return null;
		}
		ITable table = getTable(foundset);
		if (table == null) {
			return new String();
		}
		return table.getServerName();
	}

	@Override
	public String getServerName(IRecord record)
	{
		if (record == null) {
			return null;
		}
		ITable table = getTable(record.getParentFoundSet());
		if (table == null) {
			return new String();
		}
		return table.getServerName();
	}

	@Override
	public ITable getTable(IFoundSet foundset) {
	    // Requires a non-null foundset and an access that has been set. A RepositoryException
	    // turns into null, which the name and column getters map to empty results.
	    String datasource = foundset.getDataSource();
	    IDatabaseManager dm = access.getDatabaseManager();
	    try {
	      return dm.getTable(datasource);
	    } catch (RepositoryException e) {
	      return null;
	    }
	}
	  
	@Override
	public ITable getTable(IRecord record) {
	  return getTable(record.getParentFoundSet());
	}

	@Override
	public String getTableName(IFoundSet foundset)
	{
		if (foundset == null) {
			return null;
		}
		ITable table = getTable(foundset);
		if (table == null) {
			return new String();
		}
		return table.getName();
	}

	@Override
	public String getTableName(IRecord record)
	{
		if (record == null) {
			return null;
		}
		ITable table = getTable(record.getParentFoundSet());
		if (table == null) {
			return new String();
		}
		return table.getName();
	}
	
	@Override
	public IFoundSet getRelatedFoundset(IRecord record, String relationName) {
	  
	  return record.getRelatedFoundSet(relationName);
	}
	
	@Override
	public void sortFoundset(IFoundSet foundset, String sortString)
	{
		try {
			foundset.setSort(sortString);
		} catch (ServoyException e) {
			// ignore server exceptions
		}
	}
	
	public Object getCalculationValue(IRecord record, String dataprovider, Object[] args) {
		return null;
	}

	@Override
	public JPopupMenu createJPopupMenu(Object methodArguments)
	{
		// A Popup returns its existing menu. An array of menu items is built into a new popup, and
		// any other value, including null, gives null.
		if (methodArguments == null)
			return null;
		if (methodArguments instanceof Popup)
			return (ScriptableJPopupMenu)((Popup)methodArguments).getMenu();
		if (methodArguments.getClass().isArray())
		{
			Object[] menuItems = (Object[])methodArguments;
			if (menuItems == null)
				return null;
			SwingMenuHandler handler = new SwingMenuHandler(access);
			ScriptableJPopupMenu menu = new ScriptableJPopupMenu();
			try
			{
				IButtonGroup buttonGroup = null;
				for (Object item : menuItems) {
					// Elements that are not AbstractMenuItem are skipped, and an item whose text
					// is "-" becomes a separator instead of a menu entry.
					if (!(item instanceof AbstractMenuItem)) {
						continue;
					}
	
					IMenuItem menuItem = ((AbstractMenuItem)item).getMenuItem();
					if ("-".equals(menuItem.getText())) {
						menu.addSeparator();
					}
					else {
						if (menuItem.getParentMenu() != null)
						{
							// The item is detached from its previous parent menu before its Swing
							// component is added to this popup.
							menuItem.getParentMenu().removeMenuItem(menuItem);
						}
	
						if (menuItem instanceof IRadioButtonMenuItem)
						{
							// All radio items in one array share a single button group, created on
							// the first radio item, so they are mutually exclusive across the
							// whole popup.
							if (buttonGroup == null)
							{
								buttonGroup = ((IMenuHandler)handler).createButtonGroup();
							}
							buttonGroup.add((IRadioButtonMenuItem)menuItem);
						}
						menu.add((JMenuItem)menuItem.getMenuComponent());
					}
				}
				return menu;
			}
			catch (PluginException e)
			{
				// A PluginException raised while building is written to the client output, and no
				// partial menu is returned.
				access.output(e.getMessage());
				return null;
			}
		}
		return null;
	}
	
	@Override
	public JPopupMenu createJPopupMenuFromMethodResult(Object methodResult) {
		if (methodResult == null)
			return null;
		JPopupMenu menu = null;
		// A wrapped Popup yields its menu directly, and any type not matched below gives null.
		if (methodResult instanceof NativeJavaObject) {
			Object unwrappedObject = ((NativeJavaObject)methodResult).unwrap();
			if (unwrappedObject instanceof Popup) {
				menu = (ScriptableJPopupMenu)((Popup)unwrappedObject).getMenu();
			}
		} else if (methodResult instanceof NativeArray) {
			NativeArray nativeArray = (NativeArray)methodResult;
			Object[] unwrappedResult = nativeArray.toArray();
			Object[] unwrappedItems = new Object[unwrappedResult.length];
			// Script array elements wrapped as NativeJavaObject are unwrapped so createJPopupMenu
			// can recognise them as AbstractMenuItem.
			for (int i=0;i<unwrappedResult.length;i++) {
				if (unwrappedResult[i] instanceof NativeJavaObject) 
					unwrappedItems[i] = ((NativeJavaObject)unwrappedResult[i]).unwrap();
				else
					unwrappedItems[i] = unwrappedResult[i];
			}
			return createJPopupMenu(unwrappedItems);
		} else if (methodResult instanceof Object[]) {
			Object[] arrayObject = (Object[])methodResult;
			Object[] unwrappedItems = new Object[arrayObject.length];
			for (int i=0;i<arrayObject.length;i++) {
				Object item = arrayObject[i];
				if (item instanceof NativeJavaObject) {
					unwrappedItems[i] = ((NativeJavaObject)item).unwrap();
				} else {
					unwrappedItems[i] = item;
				}
					
			}
			return createJPopupMenu(unwrappedItems);
		} else if (methodResult instanceof Popup) {
			// A bare Popup is routed through createJPopupMenu, which returns its existing menu.
			menu = createJPopupMenu(methodResult);
		}
		return menu;
	}
	
	@Override
	public Object executeMethod(IClientPluginAccess access, Function method, Object[] methodArgs, boolean async)
	{
		// A new FunctionDefinition wraps the script function on each call.
		FunctionDefinition functionDefinition = new FunctionDefinition(method);

		// Run asynchronously there is no result yet, so null is returned.
		if (async) {
			// An asynchronous run has no result yet, so callers always get null on this path.
			functionDefinition.executeAsync(access, methodArgs);
			return null;
		}
		// Only the synchronous path returns the function's result to the caller.
		return functionDefinition.executeSync(access, methodArgs);
	}

	@Override
	public void executeMethod(IClientPluginAccess access, Function method, Object[] methodArgs)
	{
		// Always runs asynchronously and returns nothing, the same as the four-argument form with
		// async set to true.
		FunctionDefinition functionDefinition = new FunctionDefinition(method);
		functionDefinition.executeAsync(access, methodArgs);
	}
}
