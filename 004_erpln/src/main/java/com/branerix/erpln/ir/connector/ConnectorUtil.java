/*
 * Encrypts and decrypts password values with BlockEncryption, using a key derived from two
 * caller-supplied numbers. getDecodedWord decrypts the text between the first "<password>" and
 * "</password>" tags in place.
 */
package com.branerix.erpln.ir.connector;

import com.branerix.erpln.util.encryption.BlockEncryption;

public final class ConnectorUtil {

  private static final int OFFSET = 4;
  private static final int DIGIT = 64;
  private static final int SIZE = 10;
  private static final int HEX = 16;
  private static final int MAX = 99999;

  private ConnectorUtil() {
    super();
    // private constructor, no instances
  }

  public static String getDecodedWord(final String unknown, final int... known) {
    int pos1 = unknown.indexOf("<password>");
    int pos2 = unknown.indexOf("</password>");
    if (pos1 >= 0 && pos2 >= 0) {
      // SIZE is the length of "<password>", so the value starts right after the opening tag; an
      // empty value returns the input unchanged.
      String value = unknown.substring(pos1 + SIZE, pos2);
      if (value.length() == 0) {
        return unknown;
      }
      final String newValue = BlockEncryption.DecryptToString(value, getKey(known));
      // Replaces every occurrence of the encrypted text in the input, not only the one between the
      // tags.
      return unknown.replace(value, newValue);
    }
    return unknown;
  }

  public static String getEncodedWord(final String value, final int... known) {
    return BlockEncryption.Encrypt(value, getKey(known));
  }

  /**
   * known needs at least two values; each of the 64 key characters is known[0]+dj when dj<10,
   * otherwise known[1]+dj. For example, di=1 gives dp=(4*1+1)%99999=5 and dj=(5+1)%16=6, so the
   * first character is known[0]+6.
   */
  private static String getKey(final int... known) {
    // CHECKSTYLE:OFF
    int dp = OFFSET;
    String dkey = "";
    for (int di = 1; di <= DIGIT; di++) {
      dp = (dp * di + 1) % MAX;
      final int dj = (dp + di) % HEX;
      if (dj < SIZE) {
        // Inserting at di-1 into a string that is di-1 long appends, so characters keep their loop
        // order.
        dkey = new StringBuffer(dkey).insert(di - 1, (char) (known[0] + dj))
            .toString();
      } else {
        dkey = new StringBuffer(dkey).insert(di - 1, (char) (known[1] + dj))
            .toString();
      }
    }
    return dkey;
    // CHECKSTYLE:ON
  }
}
