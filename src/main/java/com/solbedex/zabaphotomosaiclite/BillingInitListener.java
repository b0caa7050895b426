/*
 * Callback whose method a calls c on the given result and keeps nothing from it.
 */
package com.solbedex.zabaphotomosaiclite;

//
// Billing helper initialisation
//
class BillingInitListener implements com.a.a.a.n
{
	final AdvancedSettingActivity activity;

	BillingInitListener (AdvancedSettingActivity outer)
	{

		activity = outer;
	}

	@Override
	public void a (com.a.a.a.p result)
	{
		result.c ();
	}
}
