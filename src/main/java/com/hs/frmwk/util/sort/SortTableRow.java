package com.hs.frmwk.util.sort;

/**
 * ソート対象となる表の行。
 */
public interface SortTableRow {

    /**
     * 列の値を返す。
     *
     * @param columnIndex 列インデックス
     * @return 列の値
     */
    Object getColumn(int columnIndex);
}
