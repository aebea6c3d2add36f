/*
 * Item type with no members, referenced by every action record.
 */
package com.cytevo.advmapmaker.engine.item;

public class EngineItem {
}
