/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.util;

public class UUID
{
	private final java.util.UUID uuid;

	private UUID(java.util.UUID uuid)
	{
		this.uuid = uuid;
	}

	public static UUID randomUUID()
	{
		return new UUID(java.util.UUID.randomUUID());
	}

	@Override
	public String toString()
	{
		return uuid.toString();
	}
}
