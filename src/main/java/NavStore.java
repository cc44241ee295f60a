/*
 * Keeps six user drawer entries (title, URL, icon bytes) in static parallel arrays and stores them
 * in record store "SM", one record per slot. loadRecords fills the arrays, setEntry edits one slot
 * by its front-page index, and saveRecords writes all six back. fetchIconAsync starts a thread for
 * each URL that is not already being fetched. run then posts to the server for the icon, puts the
 * result into a slot or hands it to the listening DrawerPage, and saves the records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Manage the navigation settings for front page (drawer).
 * The first 3 slots are reserved by the system, user entries start at slot 3.
 */
public class NavStore implements Runnable
{
   /**
    * Array slot i corresponds to front-page index i + 3, and a null URL marks a free slot.
    */
   final public static String[] titles = new String[6];
   final public static String[] urls = new String[6];
   final public static byte[][] icons = new byte[6][];

   /**
    * User entries may not reuse these system titles or URLs (see isReservedTitle and
    * isReservedUrl).
    */
   private static String[] reservedTitles = {"用户中心", "资讯中心", "生活中心", "添加抽屉"};
   private static String[] reservedUrls = new String[] { 
      "http://portal.example:8080/user/uindex",
      "http://portal.example:8080/news/nindex",
      "http://portal.example:8080/life/lindex",
   };

   /**
    * DrawerPage that is told about fetched icons; set with setListener and cleared with
    * clearListener.
    */
   private DrawerPage listener = null;

   private static NavStore instance = null;

   private NavStore()
   {
   }

   public static NavStore getInstance()
   {
      if (instance == null) {
         synchronized (NavStore.class)
         {
            if (instance == null) {
               instance = new NavStore();
            }
         }
      }

      return instance;
   }

   public final void setListener(DrawerPage listener)
   {
      this.listener = listener;
   }

   public final void clearListener()
   {
      this.listener = null;
   }

   public static void openLink(int slot, String[] slotInfo, int slotType, DrawerPage listener)
   {
      // The new screen has the DrawerPage as its parent and, when slotInfo is given, is prefilled
      // from slotInfo[0] and slotInfo[1].
      SiteScreen screen = new SiteScreen(slot, Utils.styles[183]);
      screen.parentScreen = listener;
      if (slotInfo != null) {
         screen.setValues(slotInfo[0], slotInfo[1]);
      }
      screen.setSlot(slotType);
      FormNavigator.push(screen);
   }

   public static void openCategoryManager()
   {
      FormNavigator.push(new DrawerPage("抽屉管理", Utils.styles[253]));
   }

   public static int findFreeSlot()
   {
      // If urls[0] and urls[1] are set and urls[2] is null, this returns 5; it returns -1 when all
      // six slots are taken.
      for (int i = 0; i < urls.length; i++) {
         if (urls[i] == null) {
            return 3 + i;
         }
      }

      return -1;
   }

   public static void loadRecords()
   {
      RecordStore rs = null;
      ByteArrayInputStream bais = null;
      DataInputStream dis = null;

      try {
         rs = RecordStore.openRecordStore("SM", true);
         byte[] data;

         // An empty store leaves the arrays as they are; otherwise records 1 to 6 are read in
         // order, and any failure stops loading the remaining slots.
         if (rs.getNumRecords() != 0)
         {
            for (int i = 0; i < titles.length; i++)
            {
               data = rs.getRecord(1 + i);
               bais = new ByteArrayInputStream(data);
               dis = new DataInputStream(bais);

               String title = dis.readUTF();
               String url = dis.readUTF();
               byte[] icon = null;
               // If the length field is missing, the icon stays null; a stored length of 0 gives
               // an empty array.
               try {
                  int iconLen = dis.readInt();
                  icon = new byte[iconLen];
                  dis.readFully(icon);
               } catch (Exception e) {
                  // icon data is optional
               }

               titles[i] = title;
               // An empty stored URL becomes null again, marking the slot as free.
               if (url.length() == 0) {
                  url = null;
               }
               urls[i] = url;
               icons[i] = icon;

               Utils.closeInput(dis);
               dis = null;

               Utils.closeInput(bais);
               bais = null;
            }
         }
      } catch (Exception e) {
         // Nothing
      } finally {
         Utils.closeInput(dis);
         Utils.closeInput(bais);
         Utils.closeStore(rs);
      }
   }

   public static boolean setEntry(int index, String title, String url, byte[] icon)
   {
      // Index 3 maps to slot 0 and index 8 to slot 5; any other index is rejected.
      index -= 3; // The front page system items

      if (index < 0 || index >= titles.length) {
         return false;
      }

      if (title == null) {
         return false;
      }

      // When the title and a non-null URL both match what is stored, nothing changes and false is
      // returned; a null URL is always written.
      if (url != null && url.equals(urls[index]) && title.equals(titles[index])) {
         return false;
      }

      titles[index] = title;
      urls[index] = url;
      icons[index] = icon;

      return true;
   }

   public static void saveRecords()
   {
      RecordStore rs = null;
      DataOutputStream dos = null;
      ByteArrayOutputStream baos = null;

      try {
         rs = RecordStore.openRecordStore("SM", true);

         int recordCount = rs.getNumRecords();

         for (int i = 0; i < titles.length; i++)
         {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // 1) store title
            dos.writeUTF(Utils.nullToEmpty(titles[i]));

            // 2) store url
            dos.writeUTF(Utils.nullToEmpty(urls[i]));

            // 3) store icon
            dos.writeInt((icons[i] == null ? 0 : icons[i].length));
            // Writing a null icon throws and is ignored, so the record then ends with the length
            // 0.
            try {
               dos.write(icons[i]);
            } catch (Exception e) {
               // Ignore
            }

            byte[] data = baos.toByteArray();

            // Records that already exist are overwritten by id, and any beyond the current count
            // are appended.
            if (recordCount > i) {
               // setRecord with absolute recordId
               rs.setRecord(1 + i, data, 0, data.length);
            } else {
               rs.addRecord(data, 0, data.length);
            }

            Utils.closeOutput(dos);
            dos = null;

            Utils.closeOutput(baos);
            baos = null;
         }
      } catch (Exception e) {
         // Nothing
      } finally {
         Utils.closeOutput(dos);
         Utils.closeOutput(baos);
         Utils.closeStore(rs);
      }
   }

   /**
    * pendingFetches maps each URL to its thread while that URL is being fetched. fetchQueue passes
    * URLs to the threads, and each thread pops the most recently pushed URL.
    */
   private static Hashtable pendingFetches = new Hashtable();
   private static Stack fetchQueue = new Stack();

   final public void fetchIconAsync(String url)
   {
      Thread t = null;

      synchronized (pendingFetches)
      {
         // A request for a URL that is already being fetched is ignored.
         if (pendingFetches.containsKey(url)) {
            return;
         } else {
            synchronized (fetchQueue) {
               fetchQueue.push(url);
            }

            t = new Thread(this);
            pendingFetches.put(url, t);
         }
      }

      t.start();
   }

   public void run()
   {
      String target = null;
      synchronized (fetchQueue)
      {
         if (!fetchQueue.empty()) {
            target = (String) fetchQueue.pop();
         }
      }

      if (target == null) {
         return;
      }

      NavStore self = this;
      final String url = target;  // Final target url

      // Without a cid no request is sent, and the URL is released so a later call can try again.
      if (Utils.getCid() == null) {
         synchronized (pendingFetches) {
            pendingFetches.remove(url);
         }
         return;
      }

      HttpConnection conn = null;
      DataInputStream dis = null;

      try {
         /**
          * Send post request:
          * URL: m
          * Parameters:
          *   uid: <string>
          *   option: icon
          *   os: <string>
          *   url: <string>
          */
         UrlBuilder builder = new UrlBuilder(ResourceLoader.baseUrl + "m", (byte) 0);
         builder.addParam("uid", Utils.nullToEmpty(Utils.getCid()));
         builder.addParam("option", "icon");
         builder.addParam("os", Utils.getPlatform());
         builder.addParam("url", url);

         conn = Utils.openConnection(builder.toString());
         conn.setRequestMethod(HttpConnection.POST);

         // The request succeeds only when both the HTTP code and the "status" header are 200.
         if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
            int status = conn.getHeaderFieldInt("status", -1);

            if (status == HttpConnection.HTTP_OK) {
               dis = conn.openDataInputStream();
               // Response format:
               // 1) entry count: int
               // 2) per entry: two int tags, body length: int, body: byte[]
               // The icon is the body of the entry tagged 36/36,
               // all other entries are skipped.
               int pageContentLen = dis.readInt();
               int contentHeader;
               int contentBody;
               int imageLength;
               byte[] imageData = null;

               for (int i = 0; i < pageContentLen; i++) {
                  contentHeader = dis.readInt();
                  contentBody = dis.readInt();
                  imageLength = dis.readInt();

                  // imageData
                  if (contentHeader == 36 && contentBody == 36) {
                     imageData = readBytes(dis, imageLength);
                     break;
                  } else {
                     // Entries with other tags are skipped by their stated length.
                     Utils.skipBytes(dis, imageLength);
                  }
               }

               if (imageData != null) {
                  // When the listener's mode is 2, the bytes go to the listener. Otherwise they
                  // are stored in the slot whose URL matches and, if a page is listening, shown on
                  // its item at slot + 3.
                  if (self.listener != null && self.listener.mode == 2) {
                     self.listener.setSlotImage(url, imageData);
                  }
                  else {
                     int slot = indexOfUrl(url);
                     if (slot != -1) {
                        icons[slot] = imageData;

                        if (self.listener != null) {
                           DrawerPage page = self.listener;
                           Image image = null;
                           try {
                              image = Image.createImage(imageData, 0, imageData.length);
                           } catch (Exception e) {
                           }
                           if (image != null) {
                              ((CommandItem) page.itemList.getItem(slot + 3)).setImage(image);
                           }
                        }
                     }
                  }

                  // The records are saved whichever way the icon was used.
                  saveRecords();
               }
            }
         }
      } catch (Exception e) {
         // ignore
      } finally {
         Utils.closeInput(dis);
         Utils.closeConnection(conn);

         synchronized (pendingFetches) {
            // The URL is released even after a failure, so a later request can fetch it again.
            pendingFetches.remove(url);
         }
      }
   }

   /**
    * Check user defined title.
    * 
    * @param title
    * @return true if that title is used.
    */
   public static boolean isReservedTitle(String title, int index) {
      for (int i = 0; i < NavStore.reservedTitles.length; i++) {
         if (NavStore.reservedTitles[i].equals(title)) {
            return true;
         }
      }

      // index is the slot being edited, so a slot that keeps its own title does not count as a
      // clash.
      for (int i = 0; i < NavStore.titles.length; i++) {
         if (NavStore.titles[i] != null 
               && NavStore.titles[i].equals(title)
               && index != i) {
            return true;
         }
      }

      return false;
   }
   
   /**
    * Check user defined url.
    * 
    * @param url
    * @return true if that url is used.
    */
   public static boolean isReservedUrl(String url, int index) {
      for (int i = 0; i < NavStore.reservedUrls.length; i++) {
         if (NavStore.reservedUrls[i].equals(url)) {
            return true;
         }
      }

      // index is the slot being edited, so a slot that keeps its own URL does not count as a
      // clash.
      for (int i = 0; i < NavStore.urls.length; i++) {
         if (NavStore.urls[i] != null 
            && NavStore.urls[i].equals(url)
            && index != i) {
            return true;
         }
      }

      return false;
   }
   
   /**
    * Reads exactly length bytes in chunks of at most 4096. A negative length throws IOException,
    * and a stream that ends early throws EOFException.
    */
   private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
      if (length < 0) {
         throw new IOException();
      }
      int chunk = Math.min(length, 4096);
      ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
      byte[] buf = new byte[chunk];
      int remaining = length;
      while (remaining > 0) {
         int n = dis.read(buf, 0, Math.min(remaining, buf.length));
         if (n < 0) {
            throw new EOFException();
         }
         out.write(buf, 0, n);
         remaining -= n;
      }
      return out.toByteArray();
   }

   /**
    * Check the given url and return the matching index.
    * 
    * @param url
    * @return the matching index, -1 means no search result.
    */
   private static int indexOfUrl(String url) {
      for (int i = 0; i < NavStore.urls.length; i++) {
         if ( (NavStore.urls[i] != null) 
               && (NavStore.urls[i].equals(url)) ) {
            return i;
         }
      }
      
      return -1;
   }
}
