/*
 * Exposes Kotlin map helpers as static Java methods. Every method passes its arguments unchanged
 * to MapsKt__MapsJVMKt or MapsKt__MapsKt and returns that result. Extending MapsKt___MapsKt also
 * makes that class's public statics reachable through MapsKt.
 */
package kotlin.collections;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.PublishedApi;
import kotlin.SinceKotlin;

import org.jetbrains.annotations.NotNull;

public final class MapsKt extends MapsKt___MapsKt {
	/**
	 * Private constructor, so the class only holds static members.
	 */
	private MapsKt() {}
	
	/**
	 * Hands the builder straight to the JVM-specific part, so any checks on it happen there.
	 */
	@PublishedApi
	@SinceKotlin(version = "1.3")
	@NotNull
	public static Map build(@NotNull Map builder) {
		return MapsKt__MapsJVMKt.build(builder);
	}
	
	@PublishedApi
	@SinceKotlin(version = "1.3")
	@NotNull
	public static Map createMapBuilder() {
		return MapsKt__MapsJVMKt.createMapBuilder();
	}
	
	@PublishedApi
	@SinceKotlin(version = "1.3")
	@NotNull
	public static Map createMapBuilder(int capacity) {
		return MapsKt__MapsJVMKt.createMapBuilder(capacity);
	}
	
	@NotNull
	public static Map emptyMap() {
		return MapsKt__MapsKt.emptyMap();
	}
	
	@SinceKotlin(version = "1.1")
	public static Object getValue(@NotNull Map $receiver, Object key) {
		return MapsKt__MapsKt.getValue($receiver, key);
	}
	
	@NotNull
	public static HashMap hashMapOf(@NotNull Pair... pairs) {
		return MapsKt__MapsKt.hashMapOf(pairs);
	}
	
	/**
	 * Turns an expected entry count into an initial capacity. The formula lives in
	 * MapsKt__MapsJVMKt, not here.
	 */
	@PublishedApi
	public static int mapCapacity(int expectedSize) {
		return MapsKt__MapsJVMKt.mapCapacity(expectedSize);
	}
	
	/**
	 * The single-pair overload goes to the JVM-specific part, while the vararg overload below goes
	 * to the common part.
	 */
	@NotNull
	public static Map mapOf(@NotNull Pair pair) {
		return MapsKt__MapsJVMKt.mapOf(pair);
	}
	
	@NotNull
	public static Map mapOf(@NotNull Pair... pairs) {
		return MapsKt__MapsKt.mapOf(pairs);
	}
	
	@NotNull
	public static Map toMap(@NotNull Iterable $receiver) {
		return MapsKt__MapsKt.toMap($receiver);
	}
	
	@SinceKotlin(version = "1.1")
	@NotNull
	public static Map toMap(@NotNull Map $receiver) {
		return MapsKt__MapsKt.toMap($receiver);
	}
	
	@SinceKotlin(version = "1.1")
	@NotNull
	public static Map toMutableMap(@NotNull Map $receiver) {
		return MapsKt__MapsKt.toMutableMap($receiver);
	}
}
