/*
 * Declares an empty class with no fields or methods.
 */
package com.brabetix.android.entity;

public class PlanObilaskaFilter {
}
