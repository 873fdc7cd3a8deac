package com.google.android.gms.safetynet;

/**
 * Stand-in for Google Play services' SafetyNetApi: only the attestation result.
 */
public interface SafetyNetApi {

    class AttestationResponse {
        private final String jwsResult;

        AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
