package com.hs.frmwk.util.sort;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

/**
 * Sorting strings and table rows with the util.sort comparators.
 */
public class ComparatorsTest {

	static SortTableRow row(final Object[] cols) {
		return new SortTableRow() {
			public Object getColumn(int columnIndex) {
				return cols[columnIndex];
			}
		};
	}

	@Test
	public void stringComparatorWithAndWithoutCase() {
		// Case-sensitive when false: uppercase "B" sorts before lowercase "a".
		assertTrue(new StringComparator(false).compare("B", "a") < 0);
		assertTrue(new StringComparator(true).compare("B", "a") > 0);
		assertTrue(new StringComparator(true).compare("ABC", "abc") == 0);
	}

	@Test
	public void rowsSortByTheirKeyColumnsInOrder() {
		SortTableRow r1 = row(new Object[] { "b", new Integer(2) });
		SortTableRow r2 = row(new Object[] { "A", new Integer(1) });
		SortTableRow r3 = row(new Object[] { "a", new Integer(3) });
		SortTableRow[] rows = new SortTableRow[] { r1, r2, r3 };
		// first column case-insensitive, then the second by its natural order
		Arrays.sort(rows, new SortTableRowComparator(new int[] { 0, 1 },
				new Comparator[] { new StringComparator(true), null }));
		// "A" and "a" tie on the case-insensitive first column, so the second column decides, 1
		// before 3. "b" comes last.
		assertArrayEquals(new Object[] { r2, r3, r1 }, rows);
		// the second column only
		Arrays.sort(rows, new SortTableRowComparator(new int[] { 1 }, new Comparator[2]));
		assertArrayEquals(new Object[] { r2, r1, r3 }, rows);
	}
}
