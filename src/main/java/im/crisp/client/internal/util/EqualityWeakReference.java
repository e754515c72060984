/*
 * A weak reference whose equality and hash follow its referent, so references to equal objects
 * match in hashed collections while the referent can still be collected.
 */
package im.crisp.client.internal.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Objects;

public final class EqualityWeakReference<T> extends WeakReference<T> {

    public EqualityWeakReference(T referent) {
        super(referent);
    }

    public EqualityWeakReference(T referent, ReferenceQueue<? super T> q) {
        super(referent, q);
    }

    @Override
    public boolean equals(Object other) {
        // Another Reference is compared by its referent and anything else directly; two cleared
        // references are equal.
        if (other instanceof Reference) {
            return Objects.equals(get(), ((Reference<?>) other).get());
        } else {
            return Objects.equals(get(), other);
        }
    }

    @Override
    public int hashCode() {
        // A cleared reference hashes as null, like the cleared references it equals.
        return Objects.hashCode(get());
    }
}
