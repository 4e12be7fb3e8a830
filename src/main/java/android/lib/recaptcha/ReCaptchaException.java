/*
 * A checked exception whose four constructors pass the message and cause straight to Exception. A
 * fixed serialVersionUID keeps the serialized form stable.
 */
package android.lib.recaptcha;

public class ReCaptchaException extends Exception {

    public ReCaptchaException() {
        super();
    }

    public ReCaptchaException(String detailMessage) {
        super(detailMessage);
    }

    public ReCaptchaException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ReCaptchaException(Throwable throwable) {
        super(throwable);
    }
    public static final long serialVersionUID = -198070144274436116L;

}
