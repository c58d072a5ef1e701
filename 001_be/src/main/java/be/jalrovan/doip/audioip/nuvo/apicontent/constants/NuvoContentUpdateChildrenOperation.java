/*
 * Names of the operations a children update can report, from none to clear.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent.constants;

public interface NuvoContentUpdateChildrenOperation {
    String NONE = "none";
    String INSERT = "insert";
    String REMOVE = "remove";
    String MOVE = "move";
    String CLEAR = "clear";
}
