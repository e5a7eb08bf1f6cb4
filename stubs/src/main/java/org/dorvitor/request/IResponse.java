package org.dorvitor.request;

/**
 * Stand-in for the DorviTor kernel: a response as the kernel carries it back to the requester.
 */
public interface IResponse
{
}
