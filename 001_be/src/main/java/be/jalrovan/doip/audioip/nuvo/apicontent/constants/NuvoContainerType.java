/*
 * String values naming the kinds of container an item can be, such as album, playlist, menu or av.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent.constants;

public interface NuvoContainerType {
    String NONE = "none";
    String ALBUM = "album";
    String PLAYLIST = "playlist";
    String SEGMENTS = "segments";
    String PRESETS = "presets";
    String MENU = "menu";
    String AV = "av";
    String GAV = "gav";
}
