/**
 * A ring of `capacity` linked nodes for the sorted draw queue: the used nodes run from head for
 * count steps along next, and tail is the first free node.
 */
final class IndexRing {
    short head;
    short tail;
    int count;
    int capacity;
    /**
     * Node indexes are shorts, so capacity stays within 32767.
     */
    short[] next;
    short[] prev;
}
