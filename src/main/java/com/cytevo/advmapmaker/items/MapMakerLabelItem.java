package com.cytevo.advmapmaker.items;

/**
 * A numbered label on the map: a title, the text the party sees and the text only the master
 * sees.
 */
public class MapMakerLabelItem {
    public String id;
    public String title;
    public String partyDesc;
    public String masterDesc;

    /**
     * Takes the texts of src; the id stays.
     */
    public void copy(MapMakerLabelItem src) {
        title = src.title;
        partyDesc = src.partyDesc;
        masterDesc = src.masterDesc;
    }
}
