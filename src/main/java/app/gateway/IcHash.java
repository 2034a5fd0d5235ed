/*
 * Holds a 16-byte value that gateways persist in their XML. update runs the input through
 * Hashing.hash, keeps that as source, then keeps the first 16 bytes of its SHA-256 digest as hash;
 * the byte-array constructor rejects any other length.
 */
package app.gateway;

import crypto.Hashing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IcHash {
  public byte[] hash;
  public byte[] source;

  public IcHash() {
    this.hash = null;
  }

  public IcHash(byte icHash[]) {
    if (icHash.length != 16) {
      throw new RuntimeException("I/C hash with invalid length");
    }

    this.hash = icHash;
  }

  public byte[] getHash() {
    return this.hash;
  }

  public byte[] getSource() {
    return this.source;
  }

  public void update(byte[] source) {
    this.source = Hashing.hash(source);

    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(this.source);
      byte[] out = md.digest();
      this.hash = new byte[16];
      System.arraycopy(out, 0, this.hash, 0,16);
    } catch (NoSuchAlgorithmException ex) {
      throw new RuntimeException(ex);
    }
  }
}
