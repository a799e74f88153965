package com.telvaza.app.purchase;

/**
 * Thrown when Base64 decoding fails.
 */
final class Base64DecodingException extends Exception{
   /**
    * Checked exception; generatePublicKey and verify catch it.
    */
   public Base64DecodingException() {
      super();
   }
   public Base64DecodingException(String s) {
      super(s);
   }
}
