package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * An ArrayList of HNetFile objects which can be marshaled as a whole.
 * If you call setItemFactory() method in advance,
 * the elements are created while unmarshaling.
 * Otherwise you have to add the proper number of elements in advance.
 */
public class HNetFileArrayList extends ArrayList implements HNetMarshal {
	static Logger logger = Logger.getLogger(HNetFileArrayList.class);

	/**
	 * Running sum of element byte lengths, updated by every add, remove and set override. Each
	 * element's size is captured when it is added, so later changes to a file's length are not
	 * reflected.
	 */
	private int byteLength = 0;
	private int itemCount = 0;
	private HNetMarshalFactory itemFactory = null;

	private boolean itemCountUnmarshaled = false;
	private boolean itemCountMarshalAsShort = false;
	private boolean multicasted = false;

	/**
	 * Default constructor for HNetFileArrayList.
	 *
	 */
	public HNetFileArrayList() {
	}

	/**
	 * Custom constructor for HNetFileArrayList.
	 *
	 */
	public HNetFileArrayList(Collection c) {
		// Goes through the overridden addAll, so byteLength is counted and each element's
		// multicast flag is set to this list's value, which is still false at this point.
		super(c.size());
		this.addAll(c);
	}

	/**
	 * Custom constructor for HNetFileArrayList.
	 *
	 */
	public HNetFileArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	public void setMulticasted(boolean multicasted) {
		this.multicasted = multicasted;
	}

	/**
	 * Sets the HNetMarshal factory object used for
	 * creating element objects.
	 *
	 */
	public void setItemFactory(HNetMarshalFactory itemFactory) {
		this.itemFactory = itemFactory;
	}

	/**
	 * Returns the HNetMarshal factory object used for
	 * creating element objects.
	 *
	 */
	public HNetMarshalFactory getItemFactory() {
		return itemFactory;
	}

	/**
	 * Returns item count inside this.
	 *
	 */
	public int getItemCount() {
		return itemCount;
	}

	/**
	 * Sets whether the item count is marshaled as a short (2 bytes)
	 * instead of an int (4 bytes). unmarshal() uses the same flag
	 * when it reads the item count itself.
	 */
	public void setItemCountMarshalAsShort(boolean itemCountMarshalAsShort) {
		this.itemCountMarshalAsShort = itemCountMarshalAsShort;
	}
	
	/**
	 * Returns whether the item count is marshaled as a short (2 bytes)
	 * instead of an int (4 bytes).
	 */
	public boolean getItemCountMarshalAsShort() {
		return itemCountMarshalAsShort;
	}

	/**
	 * Writes out on an output stream the content included in this class.
	 * This runs on sender side.
	 * Please see the HNetMarshal documentation.
	 */
	public void marshal(OutputStream out) {
		// Refreshed from the list so the written count always matches the elements written below.
		itemCount = super.size();
		try {
			if (itemCountMarshalAsShort) {
				// The width has to match the receiver: 2 bytes pairs with
				// unmarshalItemCountAsShort, 4 bytes with unmarshalItemCount.
				out.write(NumberUtils.toBase256Number(itemCount, 2));
			} else {
				out.write(NumberUtils.toBase256Number(itemCount, 4));
			}
		} catch (IOException ioe) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFileArrayList parameter", ioe);
		}
		// Elements are written in list order, so the receiver has to hold elements of matching
		// types in the same order.
		for (Iterator it = super.iterator(); it.hasNext(); ) {
			HNetMarshal hm = (HNetMarshal) it.next();
			hm.marshal(out);
		}
	}

	/**
	 * Unmarshals the item count as an int.
	 *
	 */
	public int unmarshalItemCount(InputStream in) {
		IntHolder itemCountHolder = new IntHolder();
		itemCountHolder.unmarshal(in);
		itemCount = itemCountHolder.getValue();
		// This flag is never reset, so a later unmarshal() on the same list does not read the
		// count again.
		itemCountUnmarshaled = true;
		return itemCount;
	}

	/**
	 * Unmarshals the item count as a short.
	 *
	 */
	public int unmarshalItemCountAsShort(InputStream in) {
		ShortHolder itemCountHolder = new ShortHolder();
		itemCountHolder.unmarshal(in);
		itemCount = itemCountHolder.getValue();
		itemCountUnmarshaled = true;
		return itemCount;
	}


	/**
	 * Reads from an input stream and makes the read data into actual elements of this HNetFileArrayList.
	 * If the item count has not been read yet, it is read here, which requires an item factory;
	 * itemCountMarshalAsShort has to be set properly for this.
	 * This runs on receiver side.
	 * Please see the HNetMarshal documentation.
	 */
	public void unmarshal(InputStream in) {
		// Without a factory, the caller has to read the count first through one of the
		// unmarshalItemCount methods.
		if (!itemCountUnmarshaled) {
			if (null != itemFactory) {
				if (itemCountMarshalAsShort) {
					unmarshalItemCountAsShort(in);
				} else {
					unmarshalItemCount(in);
				}
			} else {
				throw new RuntimeException("unmarshalItemCount() has to be called before calling unmarshal()!");
			}
		}
		// When the size already matches, the existing elements are reused as they are. Otherwise
		// the factory refills the list; its instances have to be HNetFile, or add() throws.
		if (itemCount != super.size()) {
			if (null != itemFactory) {
				// Also resets byteLength, so the factory's new elements are counted from zero.
				clear();
				for (int i = 0; i != itemCount; i++) {
					add(itemFactory.getInstance());
				}
			} else {
				throw new RuntimeException("Please add proper counts of HNetMarshal elements!");
			}
		}

		for (Iterator it = super.iterator(); it.hasNext(); ) {
			HNetMarshal hm = (HNetMarshal) it.next();
			hm.unmarshal(in);
		}
	}

	/**
	 * This does nothing.
	 * Please see the HNetMarshal documentation.
	 */
	public void setCapacity(int capacity) {
	}

	/**
	 * This returns -1.
	 * Please see the HNetMarshal documentation.
	 */
	public int getCapacity() {
		return -1;
	}

	/**
	 * Returns the number of bytes held in the elements of this class.
	 * Please see the HNetMarshal documentation.
	 */
	public int getByteLength() {
		// For files of 10 and 20 bytes this is 14 + 24 + 4 = 42, or 40 when the count is marshaled
		// as a short.
		return byteLength + (itemCountMarshalAsShort? 2: 4);
	}

	/**
	 * Inserts the specified HNetMarshal element at the specified index.
	 */
	public void add(int index, Object element) {
		// Unlike add(Object), this accepts any HNetMarshal and leaves its multicast flag
		// untouched.
		if (element instanceof HNetMarshal) {
			super.add(index, element);
			HNetMarshal hm = (HNetMarshal) element;
			byteLength += hm.getByteLength();
		} else {
			throw new RuntimeException("Cannot add an object which is not an HNetMarshal!");
		}
	}

	/**
	 * Appends the specified HNetFile element to the end of this list.
	 */
	public boolean add(Object o) {
		if (o instanceof HNetFile) {
			HNetFile hnf = (HNetFile) o;
			hnf.setMulticasted(multicasted);
			byteLength += hnf.getByteLength();
			return super.add(hnf);
		} else {
			throw new RuntimeException("Cannot add an object which is not an HNetFile!");
		}
	}

	/**
	 * Appends all of the elements in the specified collection to this collection.
	 */
	public boolean addAll(Collection c) {
		// Keeps going past elements that are not HNetFile. Those are skipped and make the result
		// false, and only elements actually added are counted.
		boolean anyFailed = false;
		for (Iterator it = c.iterator(); it.hasNext(); ) {
			try{
				HNetFile hnf = (HNetFile) it.next();
				hnf.setMulticasted(multicasted);
				if (!super.add(hnf)) {
					anyFailed = true;
				} else {
					byteLength += hnf.getByteLength();
				}
			} catch (Exception e) {
				anyFailed = true;
			}
		}
		return !anyFailed;
	}

	/**
	 * Inserts all of the elements in the specified collection into this list at the specified position.
	 */
	public boolean addAll(int index, Collection c) {
		boolean anyFailed = false;
		int offset = 0;
		for (Iterator it = c.iterator(); it.hasNext(); ) {
			try {
				HNetFile hnf = (HNetFile) it.next();
				hnf.setMulticasted(multicasted);
				// offset advances only after a successful insert, so the added elements stay next
				// to each other.
				super.add(index + offset, hnf);
				offset += 1;
				byteLength += hnf.getByteLength();
			} catch (Exception e) {
				anyFailed = true;
			}
		}
		return !anyFailed;
	}

	/**
	 * Removes all of the elements from this list.
	 */
	public void clear() {
		super.clear();
		byteLength = 0;
	}

	/**
	 * Removes the element at the specified position in this list.
	 */
	public Object remove(int index) {
		HNetFile hnf = (HNetFile) super.remove(index);
		byteLength -= hnf.getByteLength();
		return hnf;
	}

	/**
	 * Removes a single instance of the specified element from this list, if it is present (optional operation).
	 */
	public boolean remove(Object o) {
		HNetFile hnf = (HNetFile) o;
		boolean removed = super.remove(hnf);
		if (removed) {
			byteLength -= hnf.getByteLength();
		}
		return removed;
	}

	/**
	 * Removes from this list all of the elements that are contained in the specified collection.
	 */
	public boolean removeAll(Collection c) {
		boolean anyFailed = false;
		for (Iterator it = c.iterator(); it.hasNext(); ) {
			try {
				HNetFile hnf = (HNetFile) it.next();
				if (!super.remove(hnf)) {
					anyFailed = true;
				} else {
					byteLength -= hnf.getByteLength();
				}
			} catch (Exception e) {
				anyFailed = true;
			}
		}
		return !anyFailed;
	}

	/**
	 * Retains only the elements in this list that are contained in the specified collection.
	 */
	public boolean retainAll(Collection c) {
		boolean anyFailed = false;
		// iterate over a snapshot so removing elements does not break the iteration
		for (Iterator it = new ArrayList(this).iterator(); it.hasNext(); ) {
			try {
				HNetFile hnf = (HNetFile) it.next();
				// Membership is decided by the other collection's contains(), that is, by
				// equals().
				if (!c.contains(hnf)) {
					if (!super.remove(hnf)) {
						anyFailed = true;
					} else {
						byteLength -= hnf.getByteLength();
					}
				}
			} catch (Exception e) {
				anyFailed = true;
			}
		}
		return !anyFailed;
	}

	/**
	 * Replaces the element at the specified position in this list with the specified element (optional operation).
	 */
	public Object set(int index, Object element) {
		HNetMarshal hnf = (HNetMarshal) element;
		HNetMarshal ohnf = (HNetMarshal) super.set(index, hnf);
		// The old element's size is subtracted before the new one is added, so byteLength stays
		// the sum of the current elements.
		byteLength -= ohnf.getByteLength();
		byteLength += hnf.getByteLength();
		return ohnf;
	}
}
