/*
 * Exposes Kotlin set helpers as static Java methods. Each one forwards its arguments to
 * SetsKt__SetsJVMKt, SetsKt__SetsKt or SetsKt___SetsKt and returns the result unchanged. The
 * superclass SetsKt___SetsKt adds further statics by inheritance.
 */
package kotlin.collections;

import java.util.HashSet;
import java.util.Set;

import kotlin.PublishedApi;
import kotlin.SinceKotlin;

import org.jetbrains.annotations.NotNull;

public final class SetsKt extends SetsKt___SetsKt {
	/**
	 * Private, so no instance is ever created.
	 */
	private SetsKt() {}
	
	@PublishedApi
	@SinceKotlin(version = "1.3")
	@NotNull
	public static Set build(@NotNull Set builder) {
		return SetsKt__SetsJVMKt.build(builder);
	}
	
	@PublishedApi
	@SinceKotlin(version = "1.3")
	@NotNull
	public static Set createSetBuilder() {
		return SetsKt__SetsJVMKt.createSetBuilder();
	}
	
	@PublishedApi
	@SinceKotlin(version = "1.3")
	@NotNull
	public static Set createSetBuilder(int capacity) {
		return SetsKt__SetsJVMKt.createSetBuilder(capacity);
	}
	
	@NotNull
	public static Set emptySet() {
		return SetsKt__SetsKt.emptySet();
	}
	
	@NotNull
	public static HashSet hashSetOf(@NotNull Object... elements) {
		return SetsKt__SetsKt.hashSetOf(elements);
	}
	
	@NotNull
	public static Set mutableSetOf(@NotNull Object... elements) {
		return SetsKt__SetsKt.mutableSetOf(elements);
	}
	
	/**
	 * Calls the superclass's plus by name; the result comes from there, and this method does
	 * nothing more.
	 */
	@NotNull
	public static Set plus(@NotNull Set $receiver, @NotNull Iterable elements) {
		return SetsKt___SetsKt.plus($receiver, elements);
	}
	
	/**
	 * The single-element overload uses the JVM-specific part, and the vararg one uses the common
	 * part.
	 */
	@NotNull
	public static Set setOf(Object element) {
		return SetsKt__SetsJVMKt.setOf(element);
	}
	
	@NotNull
	public static Set setOf(@NotNull Object... elements) {
		return SetsKt__SetsKt.setOf(elements);
	}
}
