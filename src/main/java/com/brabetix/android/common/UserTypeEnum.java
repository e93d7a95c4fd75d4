/*
 * Lists the two user types the app tells apart.
 */
package com.brabetix.android.common;

public enum UserTypeEnum {
	BRABETIX_USER, PERSONAL_USER
}
