/*
 * Pairs a document id with a code and defines equality and hashing on both, so two keys built from
 * equal strings are treated as the same key in hash-based collections.
 */
package com.brabetix.android.entity;

public class StavkaKey {
    String dokumentId;
    String sifra;

    public StavkaKey(String dokumentId, String sifra) {
        super();
        this.dokumentId = dokumentId;
        this.sifra = sifra;
    }

    @Override
    public int hashCode() {
        // A null field counts as 0. For example, with dokumentId null and sifra null, the result
        // is 31 * (31 * 1 + 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dokumentId == null) ? 0 : dokumentId.hashCode());
        result = prime * result + ((sifra == null) ? 0 : sifra.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means a subclass instance never equals a StavkaKey. Two null
        // fields count as equal.
        if (getClass() != obj.getClass())
            return false;
        StavkaKey other = (StavkaKey) obj;
        if (dokumentId == null) {
            if (other.dokumentId != null)
                return false;
        } else if (!dokumentId.equals(other.dokumentId))
            return false;
        if (sifra == null) {
            if (other.sifra != null)
                return false;
        } else if (!sifra.equals(other.sifra))
            return false;
        return true;
    }
}
