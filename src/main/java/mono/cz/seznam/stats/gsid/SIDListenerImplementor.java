/*
 * Acts as the Java-side peer of a SID listener written in managed code under the Mono Android
 * runtime. Class loading registers its three native callbacks from __md_methods with
 * mono.android.Runtime. Constructing the exact class activates the managed object. Each listener
 * callback then forwards its argument to the matching native method. refList keeps Java objects
 * reachable on the runtime's request.
 */
package mono.cz.seznam.stats.gsid;

public class SIDListenerImplementor
	implements
		mono.android.IGCUserPeer,
		cz.obrirel.stats.gsid.SIDListener
{
	
	/** @hide */
	public static final String __md_methods;
	static {
		// Three entries, one for each native method below, each ending in a newline.
		__md_methods = 
			"n_onSidError:(Ljava/lang/Exception;)V:GetOnSidError_Ljava_lang_Exception_Handler:CZ.Seznam.Stats.Gsid.ISIDListenerInvoker, SKitBindingAndroid\n" +
			"n_onSidLoaded:(Lcz/obrirel/stats/gsid/SID;)V:GetOnSidLoaded_Lcz_obrirel_stats_gsid_SID_Handler:CZ.Seznam.Stats.Gsid.ISIDListenerInvoker, SKitBindingAndroid\n" +
			"n_onSidNotAvailable:()V:GetOnSidNotAvailableHandler:CZ.Seznam.Stats.Gsid.ISIDListenerInvoker, SKitBindingAndroid\n" +
			"";
		mono.android.Runtime.register ("CZ.Seznam.Stats.Gsid.ISIDListenerImplementor, SKitBindingAndroid", SIDListenerImplementor.class, __md_methods);
	}
	
	
	public SIDListenerImplementor ()
	{
		super ();
		// Activation happens only when the object is exactly this class, and subclasses skip this
		// call.
		if (getClass () == SIDListenerImplementor.class)
			mono.android.TypeManager.Activate ("CZ.Seznam.Stats.Gsid.ISIDListenerImplementor, SKitBindingAndroid", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onSidError (java.lang.Exception exception)
	{
		n_onSidError (exception);
	}
	
	private native void n_onSidError (java.lang.Exception exception);
	
	
	public void onSidLoaded (cz.obrirel.stats.gsid.SID sid)
	{
		n_onSidLoaded (sid);
	}
	
	private native void n_onSidLoaded (cz.obrirel.stats.gsid.SID sid);
	
	
	public void onSidNotAvailable ()
	{
		n_onSidNotAvailable ();
	}
	
	private native void n_onSidNotAvailable ();
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is made lazily on the first added reference.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Clearing releases the held objects but keeps the list for later additions. A peer that
		// never got a reference is left untouched.
		if (refList != null)
			refList.clear ();
	}
}
