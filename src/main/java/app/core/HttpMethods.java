/*
 * Every method except exact, case-sensitive GET or HEAD counts as having a request body.
 */
package app.core;

public abstract class HttpMethods {
    public static final boolean hasRequestBody(String method) {
        return !method.equals("GET") && !method.equals("HEAD");
    }
}
