package app.soldario.minecraft.api;

import java.util.Map;

/**
 * A request to the Soldario plugin API failed, whether the API itself refused it or it was never
 * reached. {@link #code()} is the machine code of the error whenever the API answered at all;
 * {@link #getMessage()} is the human text.
 */
public final class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    // Codes assigned by the plugin itself, for failures where the API gave no usable answer.
    public static final String NETWORK_ERROR = "network_error";
    public static final String TIMEOUT = "timeout";
    public static final String BAD_RESPONSE = "bad_response";

    private final int status;
    private final String code;
    private final String requestId;
    /**
     * Transient, so details are not serialized and read back as null.
     */
    private final transient Map<String, Object> details;
    private final Integer retryAfterSeconds;

    public ApiException(int status, String code, String message, String requestId,
            Map<String, Object> details, Integer retryAfterSeconds, Throwable cause) {
        super(message, cause);
        this.status = status;
        this.code = code;
        this.requestId = requestId;
        this.details = details;
        this.retryAfterSeconds = retryAfterSeconds;
    }

    /** The HTTP status of the answer, or 0 when the API was never reached. */
    public int status() {
        return status;
    }

    /** The machine code of the error, or a generated one for failures besides the API's. */
    public String code() {
        return code;
    }

    /** The identifier of the failed request, when it was assigned at all. */
    public String requestId() {
        return requestId;
    }

    /** The details of the refusal, maybe null. */
    public Map<String, Object> details() {
        return details;
    }

    /** The pause in seconds the API suggests before trying again, when it suggests one. */
    public Integer retryAfterSeconds() {
        return retryAfterSeconds;
    }

    /**
     * Whether trying again later is reasonable on its own: failed to reach the API, no answer
     * inside the timeout, too many requests (429) or a 5xx.
     */
    public boolean isTransient() {
        // The codes set by the plugin carry status 0 and count as transient, except bad_response.
        // That one carries 200, so it is not transient. 3xx and other 4xx statuses are not
        // transient either.
        return status == 0 || status == 429 || status >= 500;
    }

    /** Whether this is about the connection itself: wrong or revoked key, other domain or store. */
    public boolean isConnectionProblem() {
        // Compares API codes only; the plugin's own codes never match.
        return "unauthorized".equals(code) || "domain_mismatch".equals(code) || "store_not_found".equals(code);
    }

    /** Everything an operator needs to identify the failure in a console line or a bug report. */
    public String describe() {
        // For example "http_503 (HTTP 503): HTTP 503 [request r1]". A status of 0 drops the HTTP
        // part.
        return code + (status > 0 ? " (HTTP " + status + ")" : "") + ": " + getMessage()
                + (requestId != null ? " [request " + requestId + "]" : "");
    }
}
