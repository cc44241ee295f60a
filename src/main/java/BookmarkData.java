import java.util.Hashtable;

public final class BookmarkData {

   public String name;
   public String url;
   public ItemList2 origin;
   public ItemList2 points;
   public Hashtable attributes;
   public ItemList2 startPoint;
   public ItemList2 endPoint;
   public int rowIndex;
   public int columnIndex;


   public BookmarkData() {
      this.points = new ItemList2();
      this.attributes = new Hashtable();
   }

   /**
    * A null argument leaves that anchor as it was; a non-null one replaces it with a new ItemList2
    * filled by copyFrom.
    */
   public final void setAnchors(ItemList2 start, ItemList2 end) {
      if(start != null) {
         this.startPoint = new ItemList2();
         this.startPoint.copyFrom(start);
      }

      if(end != null) {
         this.endPoint = new ItemList2();
         this.endPoint.copyFrom(end);
      }

   }
}
