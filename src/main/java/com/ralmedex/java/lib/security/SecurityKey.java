/*
 * Names the three storage entries. toString returns the stored name, so SUBJECT.toString() is the
 * key "app".
 */
package com.ralmedex.java.lib.security;

enum SecurityKey {
 KEY("key"),
 RSA_KEY("rsa_key"),
 SUBJECT("app");

 private String jsonName;

 SecurityKey(String jsonName) {
  this.jsonName = jsonName;
 }

 public String getJsonName() {
  return jsonName;
 }

 @Override
 public String toString() {
  return jsonName;
 }

 /**
  * Returns null when no constant has that name, including when the argument is null.
  */
 public static SecurityKey fromString(String jsonName) {
  for (SecurityKey value : SecurityKey.values()) {
   if (value.getJsonName().equals(jsonName)) {
    return value;
   }
  }
  return null;
 }
}
