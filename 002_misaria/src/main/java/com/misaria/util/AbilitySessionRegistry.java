/*
 * Keeps process-wide maps of per-owner values, one map per channel id. `channel` creates a channel
 * the first time its id is asked for and returns that same map afterwards. `clearOwner` drops one
 * owner's entries from every channel. `clearAll` empties every channel but keeps the channels
 * registered.
 */
package com.misaria.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Shared owner-scoped channels for ability state, keyed by channel id and owner UUID.
 */
public final class AbilitySessionRegistry {
	private static final Map<ResourceLocation, Channel<?>> CHANNELS = new ConcurrentHashMap<>();

	public static <T> Channel<T> channel(final ResourceLocation id) {
		@SuppressWarnings("unchecked")
		final Channel<T> channel = (Channel<T>) CHANNELS.computeIfAbsent(id, Channel::new);
		return channel;
	}

	public static void clearOwner(final UUID owner) {
		if (owner == null)
			return;
		CHANNELS.values().forEach(channel -> channel.remove(owner));
	}

	public static void clearAll() {
		CHANNELS.values().forEach(Map::clear);
	}

	public static final class Channel<T> extends ConcurrentHashMap<UUID, T> {
		private final ResourceLocation id;

		private Channel(final ResourceLocation id) {
			this.id = id;
		}

		public ResourceLocation id() {
			return id;
		}
	}

	private AbilitySessionRegistry() {
	}
}
