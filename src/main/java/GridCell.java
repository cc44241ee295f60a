/**
 * Mutable column and row pair with value equality: two cells are equal only when both fields
 * match. The hash XORs the two fields, so (1,2) and (2,1) both hash to 3.
 */
public final class GridCell {

    public int column;
    public int row;

    public final boolean equals(final Object o) {
        if (o instanceof GridCell) {
            final GridCell other = (GridCell) o;
            if (other.column == this.column && other.row == this.row) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int hashCode() {
        return this.column ^ this.row;
    }
}
