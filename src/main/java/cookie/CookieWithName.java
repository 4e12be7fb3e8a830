/*
 * Attribute handler that also exposes a name through getName.
 */
package cookie;

public interface CookieWithName extends CookieAttributeHandler {

        String getName();
}
