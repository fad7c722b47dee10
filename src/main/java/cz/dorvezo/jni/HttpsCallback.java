package cz.dorvezo.jni;

/**
 * Result of JNI.getHttps and the other HTTPS requests, delivered once per request.
 */
public interface HttpsCallback {
	/**
	 * statusCode is the HTTP status, or negative when no connection was made.
	 */
	void onHttpsResult(int statusCode, String body);
}
