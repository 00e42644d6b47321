// Stand-in for Xamarin.Android's mono.android.IGCUserPeer: no Mono runtime runs here.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference(Object obj);

	void monodroidClearReferences();
}
