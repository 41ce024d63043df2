// Stand-in for React Native's Arguments under Robolectric, for the tests and the example only.
// Arguments.createMap()/createArray() build native maps whose library cannot load on the JVM;
// this shadow hands out react-android's own JavaOnlyMap and JavaOnlyArray instead, on any thread.
package com.ixtefen.gamehub.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  @Implementation
  protected static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
