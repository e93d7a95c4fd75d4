/*
 * Checked exception with just the implicit no-argument constructor, so it carries no message or
 * cause.
 */
package com.brabetix.android.core.exception;

public class PersonalUserException extends Exception {

}
