/*
 * Names the two client variants that other code can switch on.
 */
package com.talberix.Types;

public enum RuneLiteType
{
	OSRS,
	NearReality
}
