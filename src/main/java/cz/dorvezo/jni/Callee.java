package cz.dorvezo.jni;

/**
 * A dialled number as the engine's number parser sees it. Call done() when finished with it.
 */
public class Callee {

	private final String mNumber;

	public Callee(String number) {
		mNumber = number;
	}

	/**
	 * The country whose calling code the number starts with, or null.
	 */
	public native CountryCodeRecord getCountryRecord();

	/**
	 * The number grouped for reading, e.g. "+420 123 456 789".
	 */
	public native String humanReadable();

	public native void done();
}
