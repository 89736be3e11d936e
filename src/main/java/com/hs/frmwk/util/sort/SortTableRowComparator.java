/*
 * Orders SortTableRow objects by a list of key columns, checking the keys in order and stopping at
 * the first column whose values differ. Each key's comparator is looked up by the column index
 * itself, not by the key's position in the list. A null comparator entry falls back to natural
 * ordering.
 */
package com.hs.frmwk.util.sort;

import java.util.Comparator;

class SortTableRowComparator implements Comparator {
    /**
     * ソートキーとなる列のリスト
     */
    private int[] columnIndexes = null;
    
    /**
     * 比較する両オブジェクトの比較オブジェクト<br>
     * 配列の0番目は、カラムインデックスが0、1番目は、カラムインデックスが1に対応する。
     */
    private Comparator[] columnComparators = null;
    
    /**
     * コンストラクタ
     * 
     * @param columnIndexes ソートキーとなる列のリスト
     * @param columnComparators コラムインデックスに対応するComparatorのリスト
     */
    public SortTableRowComparator(
            int[] columnIndexes
            , Comparator[] columnComparators
        ) {
        this.columnIndexes = columnIndexes;
        this.columnComparators = columnComparators;
    }
    
    /* (非 Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(Object o1, Object o2) {
        int compRet = 0;
        SortTableRow row1 = (SortTableRow)o1;
        SortTableRow row2 = (SortTableRow)o2;

        int columnCount = columnIndexes.length;
        
        for (int i = 0; i != columnCount; i++) {
            Object val1 = row1.getColumn(columnIndexes[i]);
            Object val2 = row2.getColumn(columnIndexes[i]);
            
            // Indexed by column index, so columnComparators must be at least as long as the
            // largest key index; for example, keys {3, 0} read entries 3 and then 0.
            Comparator comparator
                = columnComparators[columnIndexes[i]];
            
            if (null != comparator) {
                compRet = comparator.compare(val1, val2);
            } else {
                // If either value is null or not Comparable, this column counts as equal and the
                // next key decides.
                if ((val1 instanceof Comparable) && (val2 instanceof Comparable)) {
                    compRet = ((Comparable)val1).compareTo(val2);
                } else {
                    compRet = 0;
                }
            }
            
            // The first non-zero result wins; if every key ties, or columnIndexes is empty, 0 is
            // returned.
            if (0 != compRet) {
                return compRet;
            }
        }
        
        return compRet;
    }
}
