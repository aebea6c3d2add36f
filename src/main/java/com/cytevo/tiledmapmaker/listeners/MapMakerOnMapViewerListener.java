/*
 * Empty interface that declares no methods, so implementing it requires nothing.
 */
package com.cytevo.tiledmapmaker.listeners;

public interface MapMakerOnMapViewerListener {
}
