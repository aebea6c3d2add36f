package com.cytevo.tiledmapmaker;

import com.cytevo.framework.FrameWorkApp;

/**
 * The application of Tiled Map Maker: the framework's, whose wallet cache it hands on as
 * getWallet() and destroyWallet().
 */
public class TiledMapMakerApp extends FrameWorkApp {
}
