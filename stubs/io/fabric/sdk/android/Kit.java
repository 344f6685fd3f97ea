/* Stand-in for Fabric's Kit (the Fabric SDK is served by no registry): the base of the kits that Fabric.with starts. */
package io.fabric.sdk.android;

/**
 * Empty here, unlike Fabric's Kit with its abstract methods.
 */
public abstract class Kit {
}
