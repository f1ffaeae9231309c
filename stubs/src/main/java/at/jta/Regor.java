// Stand-in for the Windows registry library at.jta: reads values through the Windows "reg query"
// command. Its callers run only on Windows; elsewhere the constructor fails.
package at.jta;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Regor {
    public static final String HKEY_LOCAL_MACHINE = "HKLM";

    public Regor() throws RegistryErrorException {
        if (!System.getProperty("os.name", "").startsWith("Windows")) {
            throw new RegistryErrorException("The registry exists on Windows only");
        }
    }

    /** Returns null when the key does not exist. */
    public Key openKey(String root, String path) {
        return query(root + "\\" + path, null) != null ? new Key(root + "\\" + path) : null;
    }

    /** 1 string, 3 dword, 4 multi string, 0 missing or other. */
    public int getKeyType(Key key, String name) {
        String[] value = query(key.path, name);
        if (value == null) {
            return 0;
        }
        switch (value[0]) {
        case "REG_SZ":
        case "REG_EXPAND_SZ":
            return 1;
        case "REG_DWORD":
            return 3;
        case "REG_MULTI_SZ":
            return 4;
        default:
            return 0;
        }
    }

    /** The value as "reg" prints it, e.g. "0x400". */
    public String readDword(Key key, String name) {
        String[] value = query(key.path, name);
        return value == null ? null : value[1];
    }

    public byte[] readValue(Key key, String name) {
        String[] value = query(key.path, name);
        return value == null ? null : value[1].getBytes(StandardCharsets.UTF_8);
    }

    /** The entries, each ended by a 0 byte. */
    public byte[] readMulti(Key key, String name) {
        String[] value = query(key.path, name);
        return value == null ? null : (value[1].replace("\\0", "\0") + "\0").getBytes(StandardCharsets.UTF_8);
    }

    public void closeKey(Key key) throws RegistryErrorException {
        if (key == null) {
            throw new RegistryErrorException("No key");
        }
    }

    public static String parseValue(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        int end = text.indexOf('\0');
        return end < 0 ? text : text.substring(0, end);
    }

    /** The text of the bytes; with multi, the 0 bytes between entries are dropped. */
    public static String parseHexString(byte[] data, boolean multi) {
        String text = new String(data, StandardCharsets.UTF_8);
        return multi ? text.replace("\0", "") : parseValue(data);
    }

    /** {type, value} of a value, {"", ""} for an existing key without a name, null when missing. */
    private static String[] query(String path, String name) {
        try {
            ProcessBuilder pb = name == null ? new ProcessBuilder("reg", "query", path)
                    : new ProcessBuilder("reg", "query", path, "/v", name);
            Process process = pb.redirectErrorStream(true).start();
            String[] found = name == null ? new String[] { "", "" } : null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.trim().split("\\s{4,}", 3);
                    if (name != null && parts.length >= 2 && parts[0].equalsIgnoreCase(name)) {
                        found = new String[] { parts[1], parts.length > 2 ? parts[2] : "" };
                    }
                }
            }
            return process.waitFor() == 0 ? found : null;
        } catch (Exception e) {
            return null;
        }
    }
}
