package io.renvaza.os;

/**
 * Recyclable.<br>
 *     Classes implementing this interface would be able to be recycled.
 */
public interface Recyclable {
    /**
     * Recycle current object.
     */
    void recycle();
}
