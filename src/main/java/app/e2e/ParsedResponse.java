/*
 * Holds a nonce, user name and private key, all starting null.
 */
package app.e2e;

public final class ParsedResponse {
	public String nonce;
    public String userName;
    public String privateKey;
    
    public ParsedResponse() {
    	nonce = null;
		userName = null;
		privateKey = null;
    }
}
