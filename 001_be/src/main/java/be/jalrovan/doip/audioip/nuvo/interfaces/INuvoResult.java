/*
 * Gives read access to a browse result: its own item and its children, found by position, id,
 * title or subtitle. A lookup that finds nothing throws an exception instead of returning a
 * sentinel value.
 */
package be.jalrovan.doip.audioip.nuvo.interfaces;

import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoItem;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoItemException;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoSuchChildException;

public interface INuvoResult {
    NuvoItem GetChildByIndex(int i,boolean ignoreHeaders) throws NoSuchChildException;
    NuvoItem GetItem()throws NoItemException;
    int GetChildIndexById(String id) throws NoSuchChildException;
    NuvoItem GetChildById(String id) throws NoSuchChildException;
    int GetChildIndexByTitle(String title) throws NoSuchChildException;
    int GetChildIndexBySubTitle(String subtitle) throws NoSuchChildException;
    int GetChildrenCount();
}
