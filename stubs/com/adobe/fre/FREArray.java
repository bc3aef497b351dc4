// Stand-in for the Adobe AIR native extension API (FlashRuntimeExtensions): FREArray.
package com.adobe.fre;

import java.util.ArrayList;

/**
 * An ActionScript Array of FREObjects. An element never set, or one past the end, reads as null.
 */
public class FREArray extends FREObject {

	private final ArrayList<FREObject> mElements;

	private FREArray(ArrayList<FREObject> elements) {
		super(elements);
		mElements = elements;
	}

	/**
	 * The host's part: an Array of numElements unset elements.
	 */
	public static FREArray newArray(int numElements) throws FREWrongThreadException {
		ArrayList<FREObject> elements = new ArrayList<FREObject>();
		for (int i = 0; i < numElements; i++) {
			elements.add(null);
		}
		return new FREArray(elements);
	}

	public long getLength() throws FREInvalidObjectException, FREWrongThreadException,
			IllegalStateException {
		return mElements.size();
	}

	public FREObject getObjectAt(long index) throws FREInvalidObjectException,
			IllegalArgumentException, FREWrongThreadException, IllegalStateException {
		if (index < 0) {
			throw new IllegalArgumentException("negative index " + index);
		}
		if (index >= mElements.size()) {
			return null;
		}
		return mElements.get((int)index);
	}

	/**
	 * Sets an element; the Array grows to hold it.
	 */
	public void setObjectAt(long index, FREObject value) throws FREInvalidObjectException,
			FRETypeMismatchException, FREWrongThreadException, IllegalStateException {
		if (index < 0 || index >= Integer.MAX_VALUE) {
			throw new IllegalArgumentException("index out of range " + index);
		}
		while (mElements.size() <= index) {
			mElements.add(null);
		}
		mElements.set((int)index, value);
	}
}
