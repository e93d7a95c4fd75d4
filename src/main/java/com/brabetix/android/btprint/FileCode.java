/*
 * Leaves every inherited code empty, so file output gets no printer commands.
 */
package com.brabetix.android.btprint;

public class FileCode extends FormattingCodes {

}
