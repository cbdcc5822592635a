/**
 * The sorted draw queue of SpriteLayers: node i of the ring holds the sprite (layers[i],
 * indexes[i]), kept in key order. GameConfig.enabled leaves it off, so sprites are drawn as they
 * are stepped.
 */
final class LinkedArraySequenceQueue {
    IndexRing ring;
    /**
     * layers[i] and indexes[i] together name the sprite held by ring node i.
     */
    int[] layers;
    int[] indexes;
    boolean descending;
}
