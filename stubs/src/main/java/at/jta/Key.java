// Stand-in for the Windows registry library at.jta: an open registry key (root and path).
package at.jta;

public class Key {
    final String path;

    Key(String path) {
        this.path = path;
    }
}
