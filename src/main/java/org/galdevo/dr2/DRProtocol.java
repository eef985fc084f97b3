package org.galdevo.dr2;

/** Marks the DR wire protocols. */
public interface DRProtocol {
}
