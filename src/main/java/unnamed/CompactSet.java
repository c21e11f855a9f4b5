package unnamed;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A set kept in a plain list: small and cheap for the few elements it is meant for. Lookups scan
 * the list.
 */
public class CompactSet<E> extends AbstractSet<E> {
    private final ArrayList<E> elements = new ArrayList<>();

    @Override
    public boolean add(E element) {
        if (elements.contains(element)) {
            return false;
        }
        return elements.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
