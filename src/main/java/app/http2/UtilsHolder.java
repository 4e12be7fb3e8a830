/*
 * Gives every implementer one shared ContactDetailsOpener constant named helper.
 */
package app.http2;

public interface UtilsHolder {

    public static final ContactDetailsOpener helper = new ContactDetailsOpener();
}
