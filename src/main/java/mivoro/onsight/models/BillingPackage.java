/*
 * Lists the billing packages, each tied to a fixed integer code from 1 to 9 that getPackageType
 * returns.
 */
package mivoro.onsight.models;

public enum BillingPackage {
		Free(1),
		Standard(2),
		Premier(3),
		Enterprise(4),
		Unlimited(5),
		Starter(6),
		StarterUnlimited(7),
		Business(8),
		BusinessUnlimited(9);
		
		private int type;
		
		BillingPackage( int type )
		{
			this.type = type;
		}

		public int getPackageType() {
			return type;
		}
}
