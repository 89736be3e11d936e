package com.hs.frmwk.util.sort;

import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * 与えられた Comparator の逆順で比較する。
 */
public class ReverseComparator implements Comparator {

    static Logger logger = Logger.getLogger(ReverseComparator.class);

    /**
     * 元の比較オブジェクト
     */
    private Comparator comparator = null;

    /**
     * コンストラクタ
     *
     * @param comparator 逆順にする比較オブジェクト
     */
    public ReverseComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    public int compare(Object o1, Object o2) {
        return comparator.compare(o2, o1);
    }
}
