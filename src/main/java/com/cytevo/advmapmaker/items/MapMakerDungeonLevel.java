package com.cytevo.advmapmaker.items;

/**
 * One floor of a dungeon: its id (never reused), its name and its size in tiles.
 */
public class MapMakerDungeonLevel {
    public int id;
    public int tile_w;
    public int tile_h;
    public String name;
}
