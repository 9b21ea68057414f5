// Stand-in for authlib's player profile (id and name), for running the mod without the game.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
