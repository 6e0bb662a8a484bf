public interface KeyCodes {

    /**
     * Interface fields are implicitly static final, but the array's elements can still be changed.
     */
    int[] codes = {40, 36, 58, 80, 90};
}
