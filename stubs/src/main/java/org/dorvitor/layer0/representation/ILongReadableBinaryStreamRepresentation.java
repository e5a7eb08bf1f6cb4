package org.dorvitor.layer0.representation;

/**
 * Stand-in for the DorviTor kernel: a readable binary representation that may be too long to hold
 * in memory.
 */
public interface ILongReadableBinaryStreamRepresentation extends IReadableBinaryStreamRepresentation
{
}
