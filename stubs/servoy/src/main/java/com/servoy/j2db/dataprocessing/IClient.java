/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.dataprocessing;

import com.servoy.j2db.scripting.StartupArguments;

import java.rmi.RemoteException;

public interface IClient
{
	public void alert(String message) throws RemoteException;

	public void activateSolutionMethod(String methodName, StartupArguments arguments) throws RemoteException;
}
