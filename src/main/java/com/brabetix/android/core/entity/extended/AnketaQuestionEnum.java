/*
 * Lists the input kinds a question's type field can take; declaration order fixes each constant's
 * ordinal.
 */
package com.brabetix.android.core.entity.extended;

public enum AnketaQuestionEnum {
    text,
    textarea,
    integer,
    decimal,
    phone,
    select,
    photo,
    yesNo,
    checkbox,
    productlist,
    date,
    email,
    uri,
    header;
}
