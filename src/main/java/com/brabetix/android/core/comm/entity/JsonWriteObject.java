/*
 * Declares an empty class with no fields or methods.
 */
package com.brabetix.android.core.comm.entity;

public class JsonWriteObject {
}
