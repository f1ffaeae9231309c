/*
 * Gives tests a real configuration folder and a ServletContext that needs no container.
 * copyExample copies named files from the example folder into a given folder, overwriting files
 * already there. context returns a proxy that answers the few servlet methods used here from the
 * given map and path, and keeps attributes in a map of its own. contextWithManager points
 * ConfigPath at a folder and stores a new manager under its class name, and stop ends that
 * manager's watchdog.
 */
package com.branerix.erpln.c4ws.util;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Test helper: a config folder made from the shipped example, and a servlet context that answers
 * init parameters, getRealPath("/WEB-INF") and attributes.
 */
public final class ConfigFolders {

    /**
     * A relative path, so it resolves against the working directory of the test run.
     */
    public static final File EXAMPLE = new File("../004_erpln/src/main/config");

    private ConfigFolders() {
    }

    public static File copyExample(File folder, String... names) throws Exception {
        for (String name : names) {
            Files.copy(new File(EXAMPLE, name).toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return folder;
    }

    public static ServletContext context(final Map<String, String> initParameters, final String webInf) {
        final Map<String, Object> attributes = new HashMap<>();
        return (ServletContext) Proxy.newProxyInstance(ConfigFolders.class.getClassLoader(), new Class<?>[] { ServletContext.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getInitParameter":
                        return initParameters.get(args[0]);
                    case "getRealPath":
                        // Answers the same webInf value whatever path is asked for;
                        // contextWithManager passes null.
                        return webInf;
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "setAttribute":
                        // Returns the previous value, as Map.put does; methods not listed return
                        // null.
                        return attributes.put((String) args[0], args[1]);
                    default:
                        return null;
                    }
                });
    }

    /**
     * A context holding a properties manager of the folder, as the web app's listener stores it.
     */
    public static ServletContext contextWithManager(File folder) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("ConfigPath", folder.getPath());
        ServletContext context = context(parameters, null);
        context.setAttribute(C4WSPropertiesManager.class.getName(), new C4WSPropertiesManager(context));
        return context;
    }

    /**
     * Stops the watchdog of the context's properties manager.
     */
    public static void stop(ServletContext context) {
        if (context != null) {
            ((C4WSPropertiesManager) context.getAttribute(C4WSPropertiesManager.class.getName())).stopFileChangeWatchdog();
        }
    }
}
