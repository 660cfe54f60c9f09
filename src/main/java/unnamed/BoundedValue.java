package unnamed;

/**
 * A clamped numeric value with a current amount and a maximum cap.
 */
public final class BoundedValue {

    public short value;
    public short max;
    public short reserve;

    /**
     * Adjusts the value by {@code amount}, clamping between 0 and {@code max}
     * (if max is non-zero).
     */
    public final int add(int amount) {
        this.value += amount;
        if (this.value <= 0) {
            this.value = 0;
        }

        if (this.max != 0 && this.value >= this.max) {
            this.value = this.max;
        }

        return this.value;
    }

    /**
     * Adds {@code amount} to the value when the amount is non-negative or the
     * value is at least its size, then clamps against {@code max}
     * (if max is non-zero).
     */
    public final int consume(int amount) {
        if (amount >= 0 || this.value >= -amount) {
            this.value += amount;
        }

        if (this.max != 0 && this.value >= this.max) {
            this.value = this.max;
        }

        return this.value;
    }
}
