/*
 * Declares an empty interface with no methods for database handlers.
 */
package com.brabetix.android.core.data;

public interface IDbHandler {
}
