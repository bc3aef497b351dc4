// Stand-in for the Adobe AIR native extension API (FlashRuntimeExtensions): FREObject.
package com.adobe.fre;

/**
 * An ActionScript value passed between the game and the extension: a Boolean, a String
 * (null for AS null), an int or, in FREArray, an Array.
 */
public class FREObject {

	private final Object mValue;

	FREObject(Object value) {
		mValue = value;
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException {
		return new FREObject(Boolean.valueOf(value));
	}

	public static FREObject newObject(String value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) throws FREWrongThreadException {
		return new FREObject(Integer.valueOf(value));
	}

	public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException,
			FREWrongThreadException, IllegalStateException {
		if (mValue instanceof Integer) {
			return ((Integer)mValue).intValue();
		}
		throw mismatch("int");
	}

	/**
	 * A String; AS null gives null.
	 */
	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException,
			FREWrongThreadException, IllegalStateException {
		if (mValue == null || mValue instanceof String) {
			return (String)mValue;
		}
		throw mismatch("String");
	}

	public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException,
			FREWrongThreadException, IllegalStateException {
		if (mValue instanceof Boolean) {
			return ((Boolean)mValue).booleanValue();
		}
		throw mismatch("Boolean");
	}

	private FRETypeMismatchException mismatch(String wanted) {
		String held = (mValue == null) ? "null" : mValue.getClass().getSimpleName();
		return new FRETypeMismatchException("holds " + held + ", not " + wanted);
	}
}
