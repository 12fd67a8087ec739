// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// makes a value once and keeps it: in a Singleton, per thread in a ThreadSingleton, or per key in a Holder.
package com.eva.base.factory;

import java.util.function.Function;

public final class SingletonGenerator {

	private SingletonGenerator() {
	}

	public interface Holder<K, V> {
		V get(K key);

		void set(K key, V value);

		boolean has(K key);

		V invalidate(K key);
	}

	public static class Singleton<T> {
		private volatile T value;

		public T get() {
			return value;
		}

		public void set(T value) {
			this.value = value;
		}

		public void clear() {
			value = null;
		}
	}

	public static class ThreadSingleton<T> extends Singleton<T> {
		private final ThreadLocal<T> value = new ThreadLocal<>();

		@Override
		public T get() {
			return value.get();
		}

		@Override
		public void set(T value) {
			this.value.set(value);
		}

		@Override
		public void clear() {
			value.remove();
		}
	}

	public static <T> T getSingleton(Singleton<T> singleton, Function<Singleton<T>, ? extends T> generator) {
		T value = singleton.get();
		if (value != null) {
			return value;
		}
		synchronized (singleton) {
			value = singleton.get();
			if (value == null) {
				value = generator.apply(singleton);
				singleton.set(value);
			}
			return value;
		}
	}

	@SuppressWarnings("unchecked")
	public static <K, V> V getSingleton(Holder<K, ? super V> holder, K key, Function<K, ? extends V> generator) {
		synchronized (holder) {
			if (!holder.has(key)) {
				holder.set(key, generator.apply(key));
			}
			return (V) holder.get(key);
		}
	}
}
