/*
 * Holds the custom cloud-to-device messaging permission name as a constant usable from code.
 */
package com.brabetix.android;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.brabetix.android.permission.C2D_MESSAGE";
  }
}
