/*
 * Registers one native module with React Native: the host calls createNativeModules with its
 * context, and the package hands that context to a new InAppUpdateModule.
 */
package in.gov.valberio.mAadhaarPlus;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * React Native package that gives the host the "InAppUpdate" module.
 */
public class InAppUpdatePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new InAppUpdateModule(reactContext));
    }
}
