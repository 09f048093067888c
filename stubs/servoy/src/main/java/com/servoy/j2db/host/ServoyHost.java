/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: the host's part. */
package com.servoy.j2db.host;

import com.servoy.j2db.FlattenedSolution;
import com.servoy.j2db.IServiceProvider;
import com.servoy.j2db.J2DBGlobals;
import com.servoy.j2db.dataprocessing.ClientInfo;
import com.servoy.j2db.dataprocessing.DatabaseManager;
import com.servoy.j2db.dataprocessing.IClient;
import com.servoy.j2db.dataprocessing.IDatabaseManager;
import com.servoy.j2db.persistence.Solution;
import com.servoy.j2db.plugins.IClientPlugin;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.plugins.IServerAccess;
import com.servoy.j2db.plugins.IServerPlugin;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IPrefixedConstantsObject;
import com.servoy.j2db.scripting.IReturnedTypesProvider;
import com.servoy.j2db.scripting.ScriptObject;
import com.servoy.j2db.scripting.StartupArguments;
import com.servoy.j2db.server.shared.ApplicationServerRegistry;
import com.servoy.j2db.server.shared.IClientInternal;
import com.servoy.j2db.util.Debug;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A Servoy server with one client: it loads every plugin on the class path, serves the admin
 * import page and runs a solution script under Rhino. Settings come from servoy.properties in the
 * working directory, i18n texts from messages.properties.
 */
public class ServoyHost implements IClientPluginAccess, IServerAccess, IClientInternal, IServiceProvider
{
	private static final ContextFactory contextFactory = new ContextFactory()
	{
		@Override
		protected Context makeContext()
		{
			Context cx = super.makeContext();
			cx.setLanguageVersion(Context.VERSION_ES6);
			cx.setWrapFactory(new ScriptObject.Factory());
			return cx;
		}
	};
	private static final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private static ScriptableObject scope;
	private static volatile boolean exited;

	private final Properties settings = load(new File("servoy.properties"));
	private final Properties messages = load(new File("messages.properties"));
	private final String clientId = java.util.UUID.randomUUID().toString();
	private final DatabaseManager databaseManager = new DatabaseManager();
	private final FlattenedSolution solution;
	private final List<IClientPlugin> clientPlugins = new ArrayList<IClientPlugin>();
	private final List<IServerPlugin> serverPlugins = new ArrayList<IServerPlugin>();
	private HttpServer webServer;

	public static void main(String[] args) throws Exception
	{
		File script = new File(args[0]);
		ServoyHost host = new ServoyHost(script.getName().replaceFirst("\\.js$", ""));
		host.start();
		int exitCode = host.run(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8), script.getPath());
		System.exit(exitCode);
	}

	public ServoyHost(String solutionName)
	{
		solution = new FlattenedSolution(new Solution(solutionName));
	}

	private static Properties load(File file)
	{
		Properties properties = new Properties();
		if (file.exists())
		{
			try (FileReader reader = new FileReader(file))
			{
				properties.load(reader);
			}
			catch (IOException e)
			{
				Debug.error(e);
			}
		}
		return properties;
	}

	/**
	 * Starts the web server, connects the client and loads and initializes the plugins.
	 */
	public void start() throws Exception
	{
		exited = false;
		queue.clear();
		webServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.getProperty("servoy.webserver.port", "0"))), 0);
		webServer.createContext("/servoy-admin/solutions/import", this::importSolution);
		webServer.start();
		// The RMI port is only recorded for plugins to read; this stub opens no RMI registry,
		// unlike Servoy, which serves its smart clients over RMI.
		ApplicationServerRegistry.get().setPorts(webServer.getAddress().getPort(), Integer.parseInt(settings.getProperty("servoy.rmi.port", "1099")), this::stop);
		// This stub registers its own single client at start, unlike a Servoy application server,
		// which keeps track of many clients as they connect.
		ApplicationServerRegistry.get().getServerStatus().addClient(clientId, this, databaseManager);
		J2DBGlobals.setSingletonServiceProvider(this);

		Context cx = contextFactory.enterContext();
		scope = new ImporterTopLevel(cx);
		ScriptableObject.putProperty(scope, "application", Context.javaToJS(new Application(), scope));
		NativeObject plugins = new NativeObject();
		ScriptableObject.putProperty(scope, "plugins", plugins);

		for (Class< ? > cls : pluginClasses())
		{
			if (IServerPlugin.class.isAssignableFrom(cls))
			{
				IServerPlugin plugin = (IServerPlugin)cls.getDeclaredConstructor().newInstance();
				plugin.initialize(this);
				serverPlugins.add(plugin);
			}
			else
			{
				IClientPlugin plugin = (IClientPlugin)cls.getDeclaredConstructor().newInstance();
				plugin.initialize(this);
				clientPlugins.add(plugin);
				Object scriptObject = plugin.getScriptObject();
				ScriptObject pluginObject = (ScriptObject)Context.javaToJS(scriptObject, scope);
				if (scriptObject instanceof IReturnedTypesProvider)
				{
					for (Class< ? > type : ((IReturnedTypesProvider)scriptObject).getAllReturnedTypes())
					{
						if (IPrefixedConstantsObject.class.isAssignableFrom(type))
						{
							NativeObject constants = new NativeObject();
							for (Field field : type.getFields())
							{
								if (Modifier.isStatic(field.getModifiers())) constants.put(field.getName(), constants, Context.javaToJS(field.get(null), scope));
							}
							pluginObject.defineExtra(((IPrefixedConstantsObject)type.getDeclaredConstructor().newInstance()).getPrefix(), constants);
						}
						else if (IJavaScriptType.class.isAssignableFrom(type))
						{
							pluginObject.defineExtra(type.getSimpleName(), new NativeJavaClass(scope, type));
						}
					}
				}
				plugins.put(plugin.getName(), plugins, pluginObject);
			}
		}
	}

	/**
	 * Every concrete class in the class path's folders that is a client or server plugin.
	 */
	private static List<Class< ? >> pluginClasses() throws IOException
	{
		List<Class< ? >> result = new ArrayList<Class< ? >>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
		{
			Path root = Paths.get(entry);
			if (!Files.isDirectory(root)) continue;
			try (Stream<Path> files = Files.walk(root))
			{
				for (Path file : files.filter(p -> p.toString().endsWith(".class")).sorted().collect(Collectors.toList()))
				{
					String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceFirst("\\.class$", "");
					try
					{
						Class< ? > cls = Class.forName(name, false, ServoyHost.class.getClassLoader());
						if ((IClientPlugin.class.isAssignableFrom(cls) || IServerPlugin.class.isAssignableFrom(cls)) && !cls.isInterface() &&
							!Modifier.isAbstract(cls.getModifiers()))
						{
							result.add(cls);
						}
					}
					catch (Throwable e)
					{
						// not a loadable class, so no plugin
					}
				}
			}
		}
		return result;
	}

	/**
	 * Runs the script, then its queued callbacks until application.exit(); returns the exit code.
	 */
	public int run(String source, String sourceName)
	{
		int exitCode = 0;
		try
		{
			contextFactory.call(cx -> cx.evaluateString(scope, source, sourceName, 1, null));
			while (!exited)
			{
				Runnable task = queue.poll(100, TimeUnit.MILLISECONDS);
				if (task != null) task.run();
			}
		}
		catch (RhinoException e)
		{
			System.err.println(e.getMessage() + "\n" + e.getScriptStackTrace());
			exitCode = 1;
		}
		catch (InterruptedException e)
		{
			exitCode = 1;
		}
		stop();
		return exitCode;
	}

	/**
	 * Unloads every plugin and stops the web server.
	 */
	private void stop()
	{
		if (webServer == null) return;
		for (IClientPlugin plugin : clientPlugins)
		{
			try
			{
				plugin.unload();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
		for (IServerPlugin plugin : serverPlugins)
		{
			try
			{
				plugin.unload();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
		webServer.stop(0);
		webServer = null;
	}

	/**
	 * Calls a script function with Java arguments; a script error is logged and gives null.
	 */
	public static Object call(Function function, Object[] arguments)
	{
		return contextFactory.call(cx -> {
			Object[] args = arguments == null ? new Object[0] : arguments.clone();
			for (int i = 0; i < args.length; i++)
			{
				args[i] = Context.javaToJS(args[i], scope);
			}
			try
			{
				Object result = function.call(cx, scope, scope, args);
				return result instanceof Undefined ? null : result;
			}
			catch (RhinoException e)
			{
				System.err.println(e.getMessage() + "\n" + e.getScriptStackTrace());
				return null;
			}
		});
	}

	public static void invokeLater(Runnable task)
	{
		queue.add(task);
	}

	/**
	 * The admin page that imports a solution file (multipart field "if"), for the admin user.
	 */
	private void importSolution(HttpExchange exchange) throws IOException
	{
		String credentials = settings.getProperty("servoy.admin.user", "") + ":" + settings.getProperty("servoy.admin.password", "");
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		int status;
		String page;
		if (authorization == null || !authorization.equals("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))))
		{
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Servoy Admin\"");
			status = 401;
			page = "Unauthorized";
		}
		else
		{
			Map<String, String> parameters = new TreeMap<String, String>();
			String fileName = null;
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String boundary = contentType == null ? null : contentType.replaceFirst(".*boundary=", "");
			for (String part : boundary == null ? new String[0] : body.split("--" + java.util.regex.Pattern.quote(boundary)))
			{
				int headerEnd = part.indexOf("\r\n\r\n");
				if (headerEnd < 0) continue;
				String headers = part.substring(0, headerEnd);
				String name = headers.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
				String content = part.substring(headerEnd + 4, part.length() - 2);
				if (name.equals("if") && headers.contains("filename=\""))
				{
					fileName = headers.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1");
					File directory = new File(settings.getProperty("servoy.import.directory", "imports"));
					directory.mkdirs();
					Files.write(new File(directory, new File(fileName).getName()).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
				}
				else
				{
					parameters.put(name, content);
				}
			}
			status = fileName == null ? 400 : 200;
			page = fileName == null ? "Import failed: no solution file" : "Import successful... " + fileName + " " + parameters;
			System.out.println("Admin import of " + fileName + " with " + parameters + ": " + (fileName == null ? "failed" : "successful"));
		}
		byte[] response = ("<html><body><h1>Solution import</h1><p>" + page + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, response.length);
		exchange.getResponseBody().write(response);
		exchange.close();
	}

	public void output(Object msg)
	{
		System.out.println(msg);
	}

	public String getI18NMessage(String key, Object[] args)
	{
		String name = key.replaceFirst("(?i)^i18n:", "");
		return messages.getProperty(name, "!" + name + "!");
	}

	public IDatabaseManager getDatabaseManager()
	{
		return databaseManager;
	}

	public FlattenedSolution getFlattenedSolution()
	{
		return solution;
	}

	public Properties getSettings()
	{
		return settings;
	}

	public void sendMessageToClient(String id, String message)
	{
		IClient client = ApplicationServerRegistry.get().getServerStatus().getClient(id);
		if (client != null)
		{
			try
			{
				client.alert(message);
			}
			catch (java.rmi.RemoteException e)
			{
				Debug.error(e);
			}
		}
	}

	public void alert(String message)
	{
		// This stub only prints an alert to standard output, where a Servoy client would show the
		// message to its user.
		System.out.println("Alert: " + message);
	}

	/**
	 * Runs the solution's global method with the first argument and the arguments by name.
	 */
	public void activateSolutionMethod(String methodName, StartupArguments arguments)
	{
		invokeLater(() -> {
			Object method = ScriptableObject.getProperty(scope, methodName);
			if (method instanceof Function)
			{
				Scriptable named = contextFactory.call(cx -> {
					Scriptable object = cx.newObject(scope);
					for (Map.Entry<String, Object> entry : arguments.entrySet())
					{
						ScriptableObject.putProperty(object, entry.getKey(), Context.javaToJS(entry.getValue(), scope));
					}
					return object;
				});
				call((Function)method, new Object[] { arguments.getFirstArgument(), named });
			}
			else
			{
				Debug.error("No solution method " + methodName);
			}
		});
	}

	public ClientInfo getClientInfo()
	{
		String hostName;
		try
		{
			hostName = InetAddress.getLocalHost().getHostName();
		}
		catch (IOException e)
		{
			hostName = "localhost";
		}
		return new ClientInfo(clientId, hostName);
	}

	/**
	 * The script's application object.
	 */
	public static class Application
	{
		public void js_output(Object value)
		{
			System.out.println(Context.toString(value));
		}

		public void js_exit()
		{
			exited = true;
		}
	}
}
