/*
 * Declares an empty class with no fields, methods or parent type.
 */
package be.jalrovan.doip.interfaces.interfacetypes.audio;

public class AV_SoftInterface {
}
