/*
 * Exposes one BasicTTSModule built on the given React context, and no view managers. The singleton
 * list cannot be modified and holds only that module, so get(0) retrieves it, as the host example
 * does.
 */
package org.dalronix.reactnative.tencenttts;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.dalronix.reactnative.tencenttts.module.BasicTTSModule;

import java.util.Collections;
import java.util.List;

public class BasicTTSPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new BasicTTSModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
