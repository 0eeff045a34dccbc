package com.belbelio.libs.jif.cm;

/**
 * Marks classes that work with the CM's XML API accessors. It holds no constants yet.
 */
public interface CMConstants {
}
