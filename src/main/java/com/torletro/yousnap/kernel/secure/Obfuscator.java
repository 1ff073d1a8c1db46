package com.torletro.yousnap.kernel.secure;

/*
 * Provides an implementation access to an obfuscated strings.
 * An implementation may choose to return the original string
 * or derive one via some hashing or other obfuscation methodology.
 */
public interface Obfuscator {

  /*
   * Given an original string, returns an obfuscated string.
   */
  public String obfuscate(String original, String salt);
  
  /*
   * Given an obfuscated string, returns a hydrated non-obfuscated string,
   * or throws an exception.
   */
  public String unobfuscate(String obfuscated, String salt) throws ValidationException;
  
}
