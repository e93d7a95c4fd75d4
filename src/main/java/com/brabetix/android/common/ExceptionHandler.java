/*
 * Implements the exception handler contract by silently discarding every throwable it receives.
 */
package com.brabetix.android.common;

import com.brabetix.android.core.exception.IExceptionHandler;

public class ExceptionHandler implements IExceptionHandler {

  @Override
  public void handle(Throwable exception) {
    // exceptions are ignored
  }

}
