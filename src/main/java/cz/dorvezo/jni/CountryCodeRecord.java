package cz.dorvezo.jni;

/**
 * One country of the engine's calling-code table.
 */
public class CountryCodeRecord {

	public CountryCodeRecord(String code, String flag) {
		mCode = code;
		mFlag = flag;
	}

	/**
	 * Calling code without '+', e.g. "420".
	 */
	public String mCode;

	/**
	 * Three-letter country code, e.g. "CZE", which also names the flag.
	 */
	public String mFlag;
}
