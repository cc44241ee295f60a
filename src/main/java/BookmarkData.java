/*
 * Plain holder for a bookmark's fields. The constructor starts points and tasks empty, while tiles
 * and items stay null until setContent fills them.
 */
import java.util.Hashtable;

public final class BookmarkData {

   public String name;
   public String title;
   public String url;
   public ItemList2 origin;
   public ItemList2 points;
   public Hashtable tasks;
   public ItemList2 tiles;
   public ItemList2 items;
   public int height;
   public int width;


   public BookmarkData() {
      this.points = new ItemList2();
      this.tasks = new Hashtable();
   }

   /**
    * Each non-null argument is copied into a new ItemList2; a null argument keeps the earlier
    * list.
    */
   public final void setContent(ItemList2 start, ItemList2 end) {
      if(start != null) {
         this.tiles = new ItemList2();
         this.tiles.copyFrom(start);
      }

      if(end != null) {
         this.items = new ItemList2();
         this.items.copyFrom(end);
      }

   }
}
