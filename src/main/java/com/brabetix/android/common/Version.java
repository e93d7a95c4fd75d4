package com.brabetix.android.common;

public class Version {

  /**
   * A compile-time constant, so every class that reads it must be recompiled when it changes.
   */
  public static final int appType = 1; // defines application type that will be
                                       // used trough application

}
