/*
 * Three client status levels; reordering the constants changes their ordinals.
 */
package com.brabetix.android.core.entity.extended;

//Regular=0
//Warning=1
//Restricted=2

public enum ClientStatusEnum {
    Regular,
    Warning,
    Restricted;
}
