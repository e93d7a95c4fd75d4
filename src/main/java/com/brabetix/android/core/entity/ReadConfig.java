/*
 * Empty class with no fields or methods; instances carry no state.
 */
package com.brabetix.android.core.entity;

public class ReadConfig {
}
