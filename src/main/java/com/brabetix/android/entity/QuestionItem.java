/*
 * Holds one question's text, type, answer and required marker, together with the views it is bound
 * to once it is displayed.
 */
package com.brabetix.android.entity;

import android.view.View;
import android.widget.TextView;

public class QuestionItem {

    public enum QuestionType {
        SINGLE_LINE, MULTI_LINE, SPINNER, YESNO, PRODUCT_LIST,
        DECIMAL, INTEGER, DATE, PHOTO, SECTION_HEADER
    }

    public String id;
    public String question;
    public QuestionType questionType;
    public int questionArrayId;
    public String answerData;
    public int isRequired;
    /**
     * Starts false, and the title and layout views start null until something sets them.
     */
    public boolean initalized = false;
    public TextView title = null;
    public View layout = null;
}
