/*
 * Acts as the Java-side peer of a connection-change listener written in managed code under the
 * Mono Android runtime. Loading the class registers it with mono.android.Runtime using the method
 * table in __md_methods. Constructing it activates the matching managed object, and each callback
 * goes to a native method. refList keeps Java objects reachable for the runtime.
 */
package mono.cz.seznam.stats.connectivity;

public class Connectivity_IConnectionChangedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		cz.obrirel.stats.connectivity.Connectivity.IConnectionChangedListener
{
	
	/** @hide */
	public static final String __md_methods;
	static {
		// Holds one newline-terminated entry per native method, in the form Runtime.register
		// expects.
		__md_methods = 
			"n_onConnectionChanged:(Lcz/obrirel/stats/connectivity/Connectivity$ConnectionType;)V:GetOnConnectionChanged_Lcz_obrirel_stats_connectivity_Connectivity_ConnectionType_Handler:CZ.Seznam.Stats.Connectivity.Connectivity/IConnectionChangedListenerInvoker, SKitBindingAndroid\n" +
			"";
		mono.android.Runtime.register ("CZ.Seznam.Stats.Connectivity.Connectivity+IConnectionChangedListenerImplementor, SKitBindingAndroid", Connectivity_IConnectionChangedListenerImplementor.class, __md_methods);
	}
	
	
	public Connectivity_IConnectionChangedListenerImplementor ()
	{
		super ();
		// Only the exact class runs this activation, so an instance of a subclass skips it here.
		if (getClass () == Connectivity_IConnectionChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("CZ.Seznam.Stats.Connectivity.Connectivity+IConnectionChangedListenerImplementor, SKitBindingAndroid", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onConnectionChanged (cz.obrirel.stats.connectivity.Connectivity.ConnectionType connectionType)
	{
		n_onConnectionChanged (connectionType);
	}
	
	private native void n_onConnectionChanged (cz.obrirel.stats.connectivity.Connectivity.ConnectionType connectionType);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is made on first use, so a peer that is never given a reference holds none.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
