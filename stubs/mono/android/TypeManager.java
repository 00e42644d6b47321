// Stand-in for Xamarin.Android's mono.android.TypeManager: no Mono runtime runs here, so no
// managed counterpart is created for a peer.
package mono.android;

public final class TypeManager {
	private TypeManager() {}

	public static void Activate(String typeName, String signature, Object instance, Object[] parameters) {
	}
}
