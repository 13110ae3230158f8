/*
 * Carries the inputs of one token request; IntegrityClient writes the nonce, then the number, into
 * the transaction Parcel.
 */
package unnamed;

/** What an integrity token is asked for with; cloudProjectNumber may be null. */
public final class TokenRequest {
    public final String nonce;
    public final Long cloudProjectNumber;

    public TokenRequest(String nonce, Long cloudProjectNumber) {
        this.nonce = nonce;
        this.cloudProjectNumber = cloudProjectNumber;
    }
}
