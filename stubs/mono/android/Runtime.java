// Stand-in for Xamarin.Android's mono.android.Runtime: no Mono runtime runs here, so nothing is
// registered and the peers' native callbacks stay unbound.
package mono.android;

public final class Runtime {
	private Runtime() {}

	public static void register(String managedType, Class<?> peer, String methods) {
	}
}
