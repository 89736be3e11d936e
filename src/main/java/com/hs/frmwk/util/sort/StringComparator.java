/*
 * Compares two objects as Strings in lexicographic order, ignoring case only when the constructor
 * flag asks for it.
 */
package com.hs.frmwk.util.sort;

import java.io.Serializable;
import java.util.Comparator;

/**
 * 文字列のソートを行う。<br>
 * ソートの結果は辞書順とする。<br>
 * 大文字・小文字の区別は、コンストラクタの引数に寄って変化する。
 */
public class StringComparator implements Comparator, Serializable {
    private boolean ignoreCase = false;
    
    /**
     * コンストラクタ
     * 
     * @param ignoreCase 大文字・小文字の区別をしない場合には <code>true</code><br>
     * 大文字・小文字の区別する場合には<code>false</code>
     */
    public StringComparator(
            boolean ignoreCase
        ) {
        this.ignoreCase = ignoreCase;
    }
    
    public int compare(Object o1, Object o2) {
        // Both arguments are cast to String, so a non-String argument throws ClassCastException
        // and a null o1 throws NullPointerException.
        if (ignoreCase) {
            return ((String)o1).compareToIgnoreCase((String)o2);
        } else {
            return ((String)o1).compareTo((String)o2);
        }
    }

}
