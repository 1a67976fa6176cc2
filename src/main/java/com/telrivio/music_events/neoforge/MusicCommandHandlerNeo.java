/*
 * Hands the command dispatcher to the shared MusicCommandHandler each time NeoForge fires its
 * command registration event on the game bus, so the common command tree gets registered.
 */
package com.telrivio.music_events.neoforge;

import com.telrivio.music_events.command.MusicCommandHandler;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "music_events", bus = EventBusSubscriber.Bus.GAME)
public final class MusicCommandHandlerNeo {
	private MusicCommandHandlerNeo() {}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		MusicCommandHandler.register(event.getDispatcher());
	}
}
