/** Helper class that contains two integers. */
final class IntPair {
    int first;

    int second;

    /**
     * Both fields start at zero, which is also the Java default for int fields.
     */
    IntPair() {
        super();
        this.first = 0;
        this.second = 0;
    }
}
