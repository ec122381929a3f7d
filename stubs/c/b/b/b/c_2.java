// Stand-in for an obfuscated immutable-list type the billing code builds its parameter lists with.
package c.b.b.b;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

public class c_2<E> extends AbstractList<E> {
    private final List<E> items;

    private c_2(List<E> items) {
        this.items = items;
    }

    /** An immutable list of the one item. */
    public static <E> c_2<E> x(E item) {
        return new c_2<>(Collections.singletonList(item));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
