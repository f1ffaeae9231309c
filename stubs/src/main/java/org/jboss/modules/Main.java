// Stand-in for the JBoss module loader (jboss-modules.jar), with only the module the installer
// runs: "org.jboss.as.domain-add-user -a -s <user> <password> <realm> -g <groups>" adds an
// application user to application-users.properties (user=MD5 hex of user:realm:password) and its
// groups to application-roles.properties in the folder jboss.server.config.user.dir names.
package org.jboss.modules;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Main {

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<String>();
        String module = null;
        String groups = "";
        for (int i = 0; i < args.length; i++) {
            // The value after -mp is skipped: this stub reads no module path, unlike JBoss
            // Modules, which loads the named module from it.
            if (args[i].equals("-mp") || args[i].equals("-g")) {
                if (args[i].equals("-g")) {
                    groups = args[i + 1];
                }
                i++;
            } else if (args[i].equals("-a") || args[i].equals("-s")) {
                continue;
            } else if (module == null) {
                module = args[i];
            } else {
                rest.add(args[i]);
            }
        }
        // Any module but the add-user one is refused here, where JBoss Modules would load and run
        // it.
        if (!"org.jboss.as.domain-add-user".equals(module) || rest.size() != 3) {
            System.err.println("Usage: -mp <modules> org.jboss.as.domain-add-user -a -s <user> <password> <realm> [-g <groups>]");
            System.err.println("Unknown module or arguments: " + module + " " + rest);
            System.exit(1);
        }
        String user = rest.get(0);
        String realm = rest.get(2);
        File dir = new File(System.getProperty("jboss.server.config.user.dir", "."));
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest((user + ":" + realm + ":" + rest.get(1)).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        put(new File(dir, "application-users.properties"), user, hex.toString());
        put(new File(dir, "application-roles.properties"), user, groups);
        System.out.println("Added user '" + user + "' to realm '" + realm + "'");
    }

    private static void put(File file, String key, String value) throws Exception {
        Properties props = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        props.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
    }
}
