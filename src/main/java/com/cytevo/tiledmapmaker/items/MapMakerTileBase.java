/*
 * Empty shared supertype, so tile groups and single tiles can be held as one type.
 */
package com.cytevo.tiledmapmaker.items;

public class MapMakerTileBase {
}
