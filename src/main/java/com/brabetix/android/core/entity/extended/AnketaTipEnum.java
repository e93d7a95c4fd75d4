package com.brabetix.android.core.entity.extended;

/*
anketa = 0,
radniNalogInput = 1,
radniNalogOutput = 2,
extraInfo = 3,
globalnaAnketa = 4
*/
public enum AnketaTipEnum {
    /**
     * Declaration order fixes ordinals 0 to 4 as listed above; keep it.
     */
    anketa,
    radniNalogInput,
    radniNalogOutput,
    extraInfo,
    globalnaAnketa;
}
