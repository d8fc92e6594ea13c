/*
 * Collects numbers against a key value x through chained add() calls. build() then freezes them
 * into an Entry that holds x and an array of those numbers.
 */
package MIRITO.comp.util;

import java.util.ArrayList;

public class EntryBuilder<T> {
    T x;
    ArrayList<Number> entry = new ArrayList();
    
    private EntryBuilder(T x) {
        this.x = x;
    }
    
    public static <T> EntryBuilder<T> createEntryBuilder(T x) {
        return new EntryBuilder(x);
    }
    
    public EntryBuilder<T> add(Number n) {
        entry.add(n);
        return this;
    }
    
    public Entry<T> build() { return new Entry<>(x, this); };
    
    public static class Entry<U> {
        public Number[] entry;
        private U x;
        private Entry(U x, EntryBuilder<U> builder) {
            this.x = x;
            // The array is copied at build time, so later add() calls on the same builder leave an
            // Entry that is already built unchanged.
            entry = builder.entry.toArray(new Number[0]);
        }
        public int size() { return entry.length; };
        public Number get(int n) { return entry[n]; };
        public U getX() { return x; };
    }
}
