package com.lantavel.arianagrande;

/** How AudioService plays a track; the intents carry its ordinal as PLAYER_TYPE. */
public enum PlayerType {
    STREAM
}
