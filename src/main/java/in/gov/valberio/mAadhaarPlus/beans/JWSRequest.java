/*
 * Request body holding one signed attestation string, set through its only setter.
 */
package in.gov.valberio.mAadhaarPlus.beans;

public class JWSRequest {
    /**
     * Null until setSignedAttestation runs; the class has no getter.
     */
    private String signedAttestation;

    public JWSRequest() {

    }

    public void setSignedAttestation(String signedAttestation) {
        this.signedAttestation = signedAttestation;
    }


}
