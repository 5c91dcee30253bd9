// Stand-in for playerAnimator: SetableSupplier. Not playerAnimator's code; written from the mod's calls.
package dev.kosmx.playerAnim.core.util;

import java.util.function.Supplier;

/** A supplier whose value can be set; null until set. */
public class SetableSupplier<T> implements Supplier<T> {
    private volatile T value;

    public void set(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }
}
