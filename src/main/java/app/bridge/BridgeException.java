/*
 * Checked exception that carries a string code beside the message, so callers can branch on the
 * code rather than on the text.
 */
package app.bridge;

// 帶錯誤 code 的例外
public final class BridgeException extends Exception {
    public final String code;
    public BridgeException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
    public BridgeException(String code, String message) {
        super(message, null);
        this.code = code;
    }
}
