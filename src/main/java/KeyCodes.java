public interface KeyCodes {

    /**
     * The y at which a move's score tally is drawn, by the cursor row 0 to 4.
     */
    int[] tallyRowY = {40, 36, 58, 80, 90};
}
