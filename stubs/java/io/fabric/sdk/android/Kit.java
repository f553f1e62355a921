// Stand-in for the Fabric SDK, for running the app here.
package io.fabric.sdk.android;

public abstract class Kit {
}
