package org.dorvitor.container.config;

/**
 * Stand-in for the DorviTor kernel: the kernel's configuration.
 */
public interface IConfiguration
{
	String getString(String aKey, String aDefault);
}
