/*
 * Mutable pair of public name and value strings, set by the constructor.
 */
package com.zalnera.flyweb;

public class KeyValue {

   public KeyValue(String name, String value) {
      this.name = name;
      this.value = value;
   }
   public String name;
   public String value;
}
