/**
   * Accumulates bounding box extents from multiple rectangles.
   * Tracks the overall bounds and whether any data has been added.
   */
  public final class BoundsAccumulator
  {
    /**
     * Extremes start at the opposite limits, so the first rectangle sets all four. (0,0,10,5) then
     * (-2,3,4,4) gives min (-2,0) and max (10,7).
     */
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxY = Integer.MIN_VALUE;
    /**
     * False until addRect runs; the extents mean nothing before then.
     */
    boolean hasBounds;
    
    /**
     * Expand the bounding box to include the given rectangle.
     */
    public final void addRect(int x, int y, int width, int height)
    {
      if (x < this.minX) {
        this.minX = x;
      }
      if (y < this.minY) {
        this.minY = y;
      }
      if (x + width > this.maxX) {
        this.maxX = (x + width);
      }
      if (y + height > this.maxY) {
        this.maxY = (y + height);
      }
      this.hasBounds = true;
    }
  }
