/*
 * Declares a final, empty subclass that adds no members.
 */
package http.request;

import com.koushikdutta.async.http.i_2;

public final class AsyncHttpExtension extends i_2 {}
