// Stand-in for the host (Minecraft): the kind of pack a resource reload reads.
package net.minecraft.server.packs;

/**
 * Only CLIENT_RESOURCES here, while Minecraft also has SERVER_DATA.
 */
public enum PackType { CLIENT_RESOURCES }
