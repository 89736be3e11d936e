package com.hs.frmwk.dm.manager;

/**
 * A subscription of a publication, registered by its name in the publication.
 * The pending documents of a subscription are kept in the subscription table
 * of the publication.
 */
class Subscription
{
	public Subscription()
	{
	}
}
