/**
 * The menu asks SaveFile whether a save exists under these names.
 */
final class StoreBuffer extends SaveFile {

    /**
     * Only forwards to SaveFile.open, so its result decides the answer.
     */
    static boolean openStore(String name) {
        return open(name);
    }

    static void flushStore() {
        close();
    }
}
