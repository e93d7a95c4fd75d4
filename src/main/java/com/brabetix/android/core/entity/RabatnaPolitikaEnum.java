/*
 * Four named constants, with no fields or methods beyond those every enum has.
 */
package com.brabetix.android.core.entity;

public enum RabatnaPolitikaEnum {

    NISTA,
    ZAGLAVLJE,
    SVE,
    STAVKE
}
