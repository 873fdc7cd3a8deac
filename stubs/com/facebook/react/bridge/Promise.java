// Stand-in for React Native's com.facebook.react.bridge.Promise (react-android is not served):
// the answer that a module's method gives to its caller.
package com.facebook.react.bridge;

/**
 * Settled by a module with a value or an error.
 */
public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);

    void reject(Throwable throwable);
}
