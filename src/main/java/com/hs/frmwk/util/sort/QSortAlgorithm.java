package com.hs.frmwk.util.sort;

import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * クイックソートで配列・リストをその場で並べ替える。
 */
public class QSortAlgorithm {

    static Logger logger = Logger.getLogger(QSortAlgorithm.class);

    /**
     * 配列の lo0 から hi0 まで（両端を含む）をソートする。
     *
     * @param a ソート対象の配列
     * @param lo0 開始インデックス
     * @param hi0 終了インデックス（含む）
     * @param comparator 比較オブジェクト
     */
    public static void sort(Object[] a, int lo0, int hi0, Comparator comparator) {
        int lo = lo0;
        int hi = hi0;
        if (lo >= hi) {
            return;
        }
        Object mid = a[(lo0 + hi0) / 2];
        while (lo <= hi) {
            while (comparator.compare(a[lo], mid) < 0) {
                lo++;
            }
            while (comparator.compare(a[hi], mid) > 0) {
                hi--;
            }
            if (lo <= hi) {
                Object t = a[lo];
                a[lo] = a[hi];
                a[hi] = t;
                lo++;
                hi--;
            }
        }
        if (lo0 < hi) {
            sort(a, lo0, hi, comparator);
        }
        if (lo < hi0) {
            sort(a, lo, hi0, comparator);
        }
    }

    /**
     * リストの lo0 から hi0 まで（両端を含む）をソートする。
     *
     * @param list ソート対象のリスト
     * @param lo0 開始インデックス
     * @param hi0 終了インデックス（含む）
     * @param comparator 比較オブジェクト
     */
    public static void sort(List list, int lo0, int hi0, Comparator comparator) {
        Object[] a = list.toArray();
        sort(a, lo0, hi0, comparator);
        for (int i = lo0; i <= hi0; i++) {
            list.set(i, a[i]);
        }
    }
}
