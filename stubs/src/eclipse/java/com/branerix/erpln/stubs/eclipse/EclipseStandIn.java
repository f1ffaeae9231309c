/*
 * Stand-in for the Eclipse platform that loads the connectivity plug-in (009), and a short example
 * of the plug-in's API. The platform is not rebuilt: an Equinox framework (org.eclipse.osgi)
 * provides the bundle context, the workspace (instance area) with the plug-in's state location,
 * the log (<workspace>/.metadata/.log) and the preferences, and the runtime's own activators
 * (equinox.common, equinox.preferences, core.runtime) are started on it. The plug-in folder is
 * installed as a bundle from its META-INF/MANIFEST.MF (not resolved: the workbench is not
 * started), and its Bundle-Activator is started with that bundle's context, as the platform does.
 * The classes come from the class path, not from bundles; BundleOfClass tells OSGi's
 * FrameworkUtil which bundle a class stands for.
 *
 * Usage: EclipseStandIn workspace [erp host (127.0.0.1)] [erp port (7150)] [plug-in folder (009_connectivity)]
 */
package com.branerix.erpln.stubs.eclipse;

import com.branerix.erpln.jca.connectivity.BdeManager;
import com.branerix.erpln.jca.connectivity.BdeResultException;
import com.branerix.erpln.jca.connectivity.DllManager;
import com.branerix.erpln.jca.connectivity.JCAPlugin;
import com.branerix.erpln.jca.bdeclient.BdeElementIterator;
import com.branerix.erpln.jca.bdeclient.BdeEventReceiver;
import com.branerix.erpln.jca.bdeclient.BdeFilter;
import com.branerix.erpln.jca.bdeclient.BdeSelection;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.stubs.erp.ErpStandIn;
import com.branerix.erpln.util.XmlUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.w3c.dom.Element;

public class EclipseStandIn {
	private static volatile Bundle sSystemBundle;
	private static volatile Bundle sPluginBundle;

	private final Framework mFramework;
	private final BundleActivator[] mRuntime;
	private final BundleContext mContext;
	private final BundleActivator mActivator;

	/**
	 * Registered in META-INF/services: the plug-in's bundle for its own classes, the system
	 * bundle for all others.
	 */
	public static class BundleOfClass implements FrameworkUtilHelper {
		@Override
		public Optional<Bundle> getBundle(final Class<?> type) {
			final Bundle plugin = sPluginBundle;
			if (plugin != null && type.getName().startsWith(plugin.getSymbolicName() + ".")) {
				return Optional.of(plugin);
			}
			return Optional.ofNullable(sSystemBundle);
		}
	}

	/**
	 * Starts the platform on the workspace and the plug-in of the folder.
	 */
	public EclipseStandIn(final File pluginFolder, final File workspace) throws Exception {
		final Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
		properties.put(Constants.FRAMEWORK_STORAGE, new File(workspace, ".metadata/.configuration").getAbsolutePath());
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		mFramework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		mFramework.start();
		sSystemBundle = mFramework;
		final BundleContext system = mFramework.getBundleContext();
		mRuntime = new BundleActivator[] { new org.eclipse.core.internal.runtime.Activator(),
				new org.eclipse.core.internal.preferences.Activator(),
				new org.eclipse.core.internal.runtime.PlatformActivator() };
		for (final BundleActivator runtime : mRuntime) {
			runtime.start(system);
		}
		final Bundle plugin = system.installBundle("reference:" + pluginFolder.getAbsoluteFile().toURI());
		sPluginBundle = plugin;
		// the plug-in's context: its own bundle, everything else from the framework
		mContext = (BundleContext) Proxy.newProxyInstance(EclipseStandIn.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> {
					if (method.getName().equals("getBundle") && args == null) {
						return plugin;
					}
					try {
						return method.invoke(system, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
		mActivator = (BundleActivator) Class.forName(plugin.getHeaders().get(Constants.BUNDLE_ACTIVATOR))
				.getDeclaredConstructor().newInstance();
		mActivator.start(mContext);
	}

	public BundleActivator getActivator() {
		return mActivator;
	}

	/**
	 * Stops the plug-in, the runtime and the framework.
	 */
	public void stop() throws Exception {
		try {
			mActivator.stop(mContext);
		} finally {
			final BundleContext system = mFramework.getBundleContext();
			for (int i = mRuntime.length - 1; i >= 0; i--) {
				mRuntime[i].stop(system);
			}
			mFramework.stop();
			mFramework.waitForStop(10000);
			sPluginBundle = null;
			sSystemBundle = null;
		}
	}

	// ---- the example: what another plug-in does with the connectivity plug-in

	private static void print(final String what, final IStatus status) {
		System.out.println(what + ": " + (status == null ? "no messages" : status.getSeverity() + " " + status.getMessage()));
	}

	public static void main(final String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: EclipseStandIn workspace [erp host (127.0.0.1)] [erp port (7150)] [plug-in folder (009_connectivity)]");
			System.exit(2);
		}
		final String host = args.length > 1 ? args[1] : "127.0.0.1";
		final String port = args.length > 2 ? args[2] : "7150";
		final EclipseStandIn eclipse = new EclipseStandIn(new File(args.length > 3 ? args[3] : "009_connectivity"),
				new File(args[0]));
		try {
			final JCAPlugin plugin = (JCAPlugin) eclipse.getActivator();
			// connection points, as the plug-in com.branerix.erpln.jca.ui keeps them
			final IPreferenceStore store = plugin.getPreferenceStore();
			for (final String point : new String[] { "LN", "BW" }) {
				store.setValue(point + ".hostName", host);
				store.setValue(point + ".port", port);
				store.setValue(point + ".user", System.getProperty("user.name"));
				store.setValue(point + ".bshell", "bshell");
				store.setValue(point + ".activationType", point.equals("BW") ? "BW" : "socket");
			}

			final BdeManager bde = plugin.getBdeManager("LN");
			bde.executeMethod((Element) XmlUtil.convertStringToNode("<Customer><id>C1</id><name>Example</name></Customer>"), "Create");
			print("Create", bde.getStatusFromInformation());
			final Element shown = bde.executeShow((Element) XmlUtil.convertStringToNode("<Customer><id>C1</id></Customer>"),
					"Show", (BdeSelection) null, (BdeFilter) null);
			System.out.println("Show: " + XmlUtil.toString(shown, false));
			final BdeElementIterator list = bde.executeList("Customer", "List", (BdeSelection) null, (BdeFilter) null);
			while (list.hasNext()) {
				System.out.println("List: " + XmlUtil.toString(list.nextElement(), false));
			}
			bde.closeConnection();

			final BdeManager direct = plugin.getBdeManager("socket", host, Integer.parseInt(port),
					System.getProperty("user.name"), "", "", 0, "bshell");
			try {
				direct.executeMethod((Element) XmlUtil.convertStringToNode("<Customer><id>none</id></Customer>"), "Show");
			} catch (BdeResultException e) {
				print("Show of an unknown customer", e.getStatus());
			}
			direct.closeConnection();

			final DllManager dll = plugin.getDllManager("BW");
			final Parameter a = new Parameter("a", "in");
			a.setType("long");
			a.setValue(2);
			final Parameter b = new Parameter("b", "in");
			b.setType("long");
			b.setValue(40);
			System.out.println("DLL sum over BW: " + dll.execute("otccomdll", "sum", "long", new Parameter[] { a, b }));
			dll.closeConnection();

			final int eventPort;
			try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				eventPort = free.getLocalPort();
			}
			final BdeEventReceiver receiver = plugin.getBdeEventReceiver(eventPort);
			ErpStandIn.publish("127.0.0.1", eventPort, "<Customer><id>C1</id></Customer>".getBytes(StandardCharsets.UTF_8));
			System.out.println("Event: " + new String(receiver.getMessage(5000), StandardCharsets.UTF_8));
		} finally {
			eclipse.stop();
		}
	}
}
