/*
 * Carries one question's text, type, options, answer, id, instructions and ordering key. compareTo
 * orders questions by the sort string after left-padding it with zeros to 20 characters, so
 * numeric keys of different lengths sort by value.
 */
package com.brabetix.android.core.entity.extended;

public class AnketaQuestion implements Comparable<AnketaQuestion> {
    public String pitanje;
    public AnketaQuestionEnum type;
    public String[] options;
    public String odgovor;
    public String id;
    public String instructions;
    public String sort;
    public int isRequired = 0;

    @Override
    public int compareTo(AnketaQuestion another) {
        // Questions without a sort key come before all keyed ones, and two unkeyed questions
        // compare as equal.
        if (sort == null && another.sort == null) return 0;
        if (sort == null && another.sort != null) return -1;
        if (sort != null && another.sort == null) return 1;
        // Example: "2" becomes 19 zeros plus "2" and "10" becomes 18 zeros plus "10"; at position
        // 18 '0' is less than '1', so "2" sorts first.
        return addPadding(sort).compareTo(addPadding(another.sort));//sort je String, i jedina je opcija sortiranje ASC
    }

    private String addPadding(String s) {
        int KOREKCIJA = 20;
        // Strings of 20 or more characters are compared unpadded.
        if (s.length() < KOREKCIJA) {
            String zamjena = String.format("%" + (KOREKCIJA - s.length()) + "s", "");
            zamjena = zamjena.replace(" ", "0");
            s = zamjena + s;
        }
        return s;
    }
}
