// Stand-in for the host (Fabric Loader): the side a class belongs to.
package net.fabricmc.api;

/**
 * Fabric also has SERVER.
 */
public enum EnvType { CLIENT }
