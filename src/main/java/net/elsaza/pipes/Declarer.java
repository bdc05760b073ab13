/*
 * A Serializable builder that makes an object from an ArgQueue and can describe itself.
 */
package net.elsaza.pipes;

import java.io.Serializable;

public interface Declarer extends Serializable {
    Object declare(ArgQueue args) throws PipeException;

    String description();
}
