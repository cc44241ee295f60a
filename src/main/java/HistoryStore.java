/*
 * Keeps browsing history both in a record store named "h" and in two in-memory vectors that share
 * BookmarkItem objects. historyList is ordered by time with the newest last, and frequentList by
 * visit count then time with the most visited last. Every record is written and read as a long
 * time, a UTF title, a UTF url, a boolean trackVisits flag, an int visit count and a boolean
 * marked flag. onResponse adds or refreshes an entry and updates the two-row recent menu, the
 * frequent menu of up to three rows and the store together. refreshMenu builds the most-visited,
 * within-three-days and older folders in menuController, and onMenuAction deletes one entry, one
 * folder or everything, keeping the vectors, menus and store in step. getInstance creates the
 * single instance and opens the store; a store that does not exist yet is created and seeded with
 * three default entries.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class HistoryStore implements SlotChangeListener, ActionListener, VisitListener
{

	/**
	 * Sorted by time ascending in loadRecords; new and revisited entries are appended, so the last
	 * element is always the most recent. addHistoryEntry keeps it near 50 entries.
	 */
	private Vector				historyList			= new Vector(50);

	/**
	 * Recent-history list shown on the home page; pruneExpired and placeItem keep it at two rows
	 * or fewer, newest first.
	 */
	public static BookmarkTree	historyMenu			= new BookmarkTree(
															"历史记录",
															Utils.icons[119]);

	/**
	 * refreshMenu and onMenuAction dereference this without a null check, so it must be assigned
	 * before either of them runs.
	 */
	public static BookmarkTree	menuController	= null;

	//指向menuController->历史记录->最常访问,如果没有'最常访问'项,则为null
	private Component			mostVisitedNode	= null;

	//menuController->历史记录->三天内
	public Component			threeDaysNode;

	//menuController->历史记录->更早
	public Component			olderNode;

	/**
	 * Added to every row that createItem builds; onAction recognises it by identity.
	 */
	private static Command2		gotoCommand			= new Command2(
															"转到",
															4,
															2);

	/**
	 * Sorted by visits and then time, both ascending, so refreshFrequent takes its rows from the
	 * end.
	 */
	private Vector				frequentList		= new Vector(50);
	/**
	 * Holds at most three rows, most visited first, and refreshFrequent rebuilds it.
	 */
	public ItemList			frequentMenu		= new ItemList(
															false,
															Utils.icons[85]);

	// The names NavigationPage uses for the two quick lists of its history tab.
	public final ItemList		recentList		= frequentMenu;
	public static final BookmarkTree	visitedList	= historyMenu;

	private RecordStore			recordStore;

	/**
	 * Set only after a successful open and cleared by closeStore, which also runs after any failed
	 * store operation; the save, update, delete and load paths reopen the store when the flag is
	 * false.
	 */
	private static boolean		storeOpen				= false;

	/**
	 * Private, so the shared instance is always obtained through getInstance.
	 */
	private HistoryStore()
	{
		Calendar timestamp = Calendar.getInstance();
		Date today = new Date(System.currentTimeMillis());
		timestamp.setTime(today);
		historyMenu.persistent = true;

	}

	private static HistoryStore	instance	= null;

	/**
	 * The first call opens the store without creating it; if the store is missing, openStore's
	 * handler creates and seeds it.
	 */
	public static HistoryStore getInstance()
	{
		if (instance == null)
		{
			instance = new HistoryStore();
			instance.openStore(false);
		}
		return instance;
	}

	public final RecordStore getRecordStore()
	{
		return recordStore;
	}

	public static boolean isStoreOpen()
	{
		return storeOpen;
	}

	/**
	 * Releases the current handle before opening again, so repeated calls never leave two handles
	 * open.
	 */
	private void openStore(boolean createIfMissing)
	{
		if (recordStore != null)
		{
			Utils.closeQuietly(recordStore);
		}
		try
		{
			// When createIfMissing is false and no store named "h" exists, this throws
			// RecordStoreNotFoundException.
			recordStore = RecordStore.openRecordStore("h", createIfMissing);
			storeOpen = true;
		}
		catch (RecordStoreNotFoundException ex)
		{
			recordStore = null;
			// Opens again with creation enabled; storeOpen is then true, so the saveRecord calls
			// below do not reopen the store.
			openStore(true);
			//On first launch, add default "起点" "百度" "139" bookmarks
			BookmarkItem n = new BookmarkItem(3, "139社区",
					"http://shequ.10086.cn", true, 0, -1, false);
			// The defaults use times 1, 2 and 3, which sort them oldest, and visits of -1:
			// refreshMenu and pruneExpired skip them, and updateFrequentList evicts them once more
			// than three frequent entries exist.
			BookmarkItem b = new BookmarkItem(2, "百度贴吧",
					"http://wapp.baidu.com/", true, 0, -1, false);
			BookmarkItem q = new BookmarkItem(1, "起点", "http://wap.qidian.com/",
					true, 0, -1, false);
			saveRecord(q);
			saveRecord(b);
			saveRecord(n);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Clears storeOpen even when targetStore is null or the close fails.
	 */
	public static void closeStore(RecordStore targetStore)
	{
		if (targetStore != null)
		{
			try
			{
				targetStore.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
		storeOpen = false;
	}

	/**
	 * Reads every record into two fresh vectors and then sorts each of them. If a read fails, the
	 * store is closed and the entries read so far are still installed.
	 */
	public final void loadRecords()
	{
		Vector h = new Vector();
		Vector f = new Vector();
		RecordEnumeration records = null;
		try
		{
			if (!storeOpen)
			{
				openStore(false);
			}
			// The enumeration order is not sorted, which is why both vectors are sorted below.
			records = recordStore.enumerateRecords(null, null,
					false);
			while (records.hasNextElement())
			{
				int rid = records.nextRecordId();
				ByteArrayInputStream bais = new ByteArrayInputStream(
						recordStore.getRecord(rid));
				DataInputStream dataInpStream = new DataInputStream(bais);
				long timeStamp = dataInpStream.readLong();
				String title = dataInpStream.readUTF();
				String url = dataInpStream.readUTF();
				// The stored trackVisits flag is skipped; every loaded item is built with true.
				dataInpStream.readBoolean();
				int visit = dataInpStream.readInt();
				boolean marked = dataInpStream.readBoolean();
				// The record ID is kept so that updateRecord and deleteRecord can address this
				// record later.
				BookmarkItem item = new BookmarkItem(timeStamp, title, url, true,
						rid, visit, marked);
				h.addElement(item);
				f.addElement(item);
				bais.close();
				dataInpStream.close();
			}

		}
		catch (Exception ex)
		{
			closeStore(recordStore);
		}
		finally
		{
			if (records != null)
			{
				// Runs on both success and failure to free the enumeration's resources.
				records.destroy();
			}
		}

		sortRecords(h, false);
		sortRecords(f, true);

		// The old vectors are emptied rather than kept, so a caller that still holds the result of
		// getHistoryList sees an empty vector.
		frequentList.removeAllElements();
		historyList.removeAllElements();
		historyList = h;
		frequentList = f;
	}

	/**
	 * 将最常访问加入到菜单；将三天内与更早的历史记录加入到菜单中
	 */
	public final void refreshMenu()
	{
		// Fill frequentMenu through refreshFrequent first; the most-visited folder copies its rows
		// in their current order.
		BookmarkTree tree = menuController;
		tree.clear();
		if (frequentMenu != null
				&& frequentMenu.size() > 0)
		{
			mostVisitedNode = tree.addFolder(
					"最常访问",
					null,
					Utils.icons[127]);
			mostVisitedNode.setChangeListener(this);
			int size = frequentMenu.size();
			for (int j = 0; j < size; j++)
			{
				BookmarkItem item = (BookmarkItem) frequentMenu
						.itemAt(j).getProperty("model");
				ImageField menuItem = createItem(item, 2);
				tree.addChild(mostVisitedNode, menuItem);
			}
			((FolderNode) mostVisitedNode.parent).expand();
		}
		long now = System.currentTimeMillis();
		// Cleared so that onMenuAction never refers to folders that tree.clear has removed.
		threeDaysNode = null;
		olderNode = null;
		// Walks from newest to oldest so that each folder lists the newest first, and so that
		// removeElementAt(i) does not shift elements that are still to be visited.
		for (int i = historyList.size() - 1; i >= 0; i--)
		{
			BookmarkItem bi = (BookmarkItem) historyList.elementAt(i);
			long visitedDate = bi.time;
			// An entry whose time lies after now is deleted from the store and from both vectors
			// instead of being shown.
			if (now < visitedDate)
			{
				deleteRecord(bi.recordId);
				historyList.removeElementAt(i);
				frequentList.removeElement(bi);
			}
			else if (bi.visits >= 0)
			{
				// Seeded defaults with visits of -1 get no row here.
				ImageField menuItem = createItem(bi, 2);
				long timeDifference = now - visitedDate;
				// 3*24*60*60*1000 ms is 259,200,000 ms. An entry exactly three days old stays in
				// 三天内, because the test is strictly greater than.
				if (timeDifference > 3 * 24 * 60 * 60 * 1000L)
				{
					// Folders are created only on their first row, so an empty group never
					// appears; since newest entries come first, 三天内 is added before 更早 whenever
					// both exist.
					if (olderNode == null)
					{
						olderNode = tree.addFolder("更早",
								null, Utils.icons[127]);
						olderNode.setChangeListener(this);
					}
					tree.addChild(olderNode, menuItem);
				}
				else
				{
					if (threeDaysNode == null)
					{
						threeDaysNode = tree.addFolder("三天内",
								null,
								Utils.icons[127]);
						threeDaysNode.setChangeListener(this);
					}
					tree.addChild(threeDaysNode, menuItem);
				}
			}
		}
	}

	/**
	 * Rebuilds historyMenu from the two newest entries with visits above zero, deleting
	 * future-dated entries along the way. The loop stops after two rows, so future-dated entries
	 * that are older than those rows are not reached.
	 */
	public final void pruneExpired()
	{
		historyMenu.clear();
		long now = System.currentTimeMillis();
		int maxDisplayedItems = 2;

		for (int i = historyList.size() - 1; maxDisplayedItems > 0 && i >= 0; i--)
		{
			BookmarkItem bi = (BookmarkItem) historyList.elementAt(i);
			long visitedDate = bi.time;
			if (now < visitedDate)
			{
				deleteRecord(bi.recordId);
				historyList.removeElementAt(i);
				frequentList.removeElement(bi);
			}
			else if (bi.visits > 0)
			{
				ImageField newItem = createItem(bi, 2);
				historyMenu.add(newItem);
				maxDisplayedItems--;
			}
		}
	}

	/**
	 * The BookmarkItem is stored under "model" so that onAction, onMenuAction and refreshMenu can
	 * map a row back to its entry.
	 */
	private ImageField createItem(BookmarkItem bi, int mode)
	{
		Image favicon = ImageCache.getImage(bi.url);
		ImageField item = new ImageField(bi.title, favicon,
				Utils.icons[177]);
		item.setProperty("model", bi);
		item.addCommand(gotoCommand, false);
		item.setActionListener((ActionListener) this);
		return item;
	}

	/**
	 * Rebuilds frequentMenu from the last three elements of frequentList, taken from the end so
	 * that the most visited comes first.
	 */
	public final void refreshFrequent()
	{
		frequentMenu.clear();
		int size = frequentList.size();
		long now = System.currentTimeMillis();
		// With size 5, count is 2 and indices 4, 3 and 2 are read; with size 2, count is 0 and
		// indices 1 and 0 are read.
		int count = (size < 3) ? 0 : size - 3;
		for (int i = size - 1; i >= count; i--)
		{
			BookmarkItem bi = (BookmarkItem) frequentList.elementAt(i);
			if (bi.time > now)
			{
				// Skipping a future-dated entry lowers count, which lets the loop reach one more
				// element so up to three rows can still be shown.
				if (count > 0)
				{
					--count;
				}
			}
			else
			{
				ImageField newItem = createItem(bi, 2);
				frequentMenu.add(newItem);
			}
		}
		frequentMenu.update(false);
		// When the home page history list has focus and no frequent rows remain, its selection
		// moves to index 1.
		if (Utils.homePage != null && Utils.homePage.historyList.focused
				&& frequentMenu.size() == 0)
		{
			Utils.homePage.historyList.setSelectedIndex(1);
		}
	}

	/**
	 * Stable bubble sort in ascending order that stops after a pass with no swap. Sorting by visit
	 * turns (3, t10), (1, t20), (3, t5) into (1, t20), (3, t5), (3, t10).
	 */
	private static void sortRecords(Vector items, boolean sortByVisit)
	{
		int swap;
		for (int i = items.size() - 1; i > 0; i--)
		{
			swap = 0;
			for (int j = 0; j < i; j++)
			{
				BookmarkItem bF = (BookmarkItem) items.elementAt(j);
				BookmarkItem bS = (BookmarkItem) items.elementAt(j + 1);
				int comparison = 0;
				if (sortByVisit)
				{
					long n = (bF.visits - bS.visits);
					if (n < 0)
					{
						comparison = -1;
					}
					else if (n > 0)
					{
						comparison = 1;
					}
					else
					{
						n = (bF.time - bS.time);
						comparison = n < 0 ? -1 : (n > 0 ? 1 : 0);
					}
				}
				else
				{
					long n = (bF.time - bS.time);
					comparison = n < 0 ? -1 : (n > 0 ? 1 : 0);
				}

				// Only a strictly greater comparison swaps, so equal entries keep their relative
				// order.
				if (comparison > 0)
				{
					items.setElementAt(bS, j);
					items.setElementAt(bF, j + 1);
					swap++;
				}
			}
			if (swap == 0)
			{
				break;
			}
		}
	}

	/**
	 * Only when historyMenu holds exactly two rows does this call select(-1) on it and return
	 * true.
	 */
	public static boolean clearSelection()
	{
		if (historyMenu.size() == 2)
		{
			historyMenu.select(-1);
			return true;
		}
		return false;
	}

	/**
	 * Updates the two-row historyMenu after an entry has become the newest. sticky 0 means it was
	 * already row 0 and nothing changes, 1 means it was row 1 and is removed before reinsertion,
	 * and -1 means it was not shown.
	 */
	private void placeItem(int sticky, BookmarkItem item)
	{
		if (sticky == 0)
		{
			return;
		}
		// Read before any removal, so the test at the end compares against the row that was
		// selected before.
		int currentSelectedIndex = historyMenu.selectedIndex;
		if (sticky > 0)
		{
			historyMenu.removeAt(sticky);
		}

		ImageField newItem = createItem(item, 2);
		if (historyMenu.size() == 0)
		{
			historyMenu.add(newItem);
		}
		else if (historyMenu.size() < 2)
		{
			historyMenu.insert(0, newItem);
		}
		else if (historyMenu.size() == 2)
		{
			historyMenu.insert(0, newItem);
			historyMenu.removeAt(historyMenu.size() - 1);
		}
		historyMenu.update(false);
		if (historyMenu.getOwner() != null
				&& historyMenu.getOwner().state != 0)
		{
			historyMenu.select(-1);
		}

		// If the moved row was the selected one, the selection follows it to row 0.
		if (sticky == currentSelectedIndex
				&& currentSelectedIndex != -1)
		{
			historyMenu.select(0);
		}
	}

	/**
	 * Uses the same field order that loadRecords reads. addRecord returns a new record ID, which
	 * is stored in record.recordId for later updates and deletes.
	 */
	private boolean saveRecord(BookmarkItem record)
	{
		boolean saved = false;
		ByteArrayOutputStream bo = null;
		DataOutputStream dos = null;
		try
		{
			if (!storeOpen)
			{
				openStore(false);
			}
			bo = new ByteArrayOutputStream();
			dos = new DataOutputStream(bo);
			dos.writeLong(record.time);
			dos.writeUTF(record.title);
			dos.writeUTF(record.url);
			dos.writeBoolean(record.trackVisits);
			dos.writeInt(record.visits);
			dos.writeBoolean(record.marked);
			record.recordId = recordStore.addRecord(bo
					.toByteArray(), 0, bo.toByteArray().length);
			saved = true;
		}
		catch (Exception ex)
		{
			// Closing clears storeOpen, so the next store operation reopens the store.
			closeStore(recordStore);
			return false;
		}
		finally
		{
			Utils.closeQuietly(bo);
			Utils.closeQuietly(dos);
		}
		return saved;
	}

	/**
	 * Overwrites the record at record.recordId using the layout that saveRecord writes.
	 */
	private boolean updateRecord(BookmarkItem record)
	{
		boolean success = false;
		ByteArrayOutputStream bo = null;
		DataOutputStream dos = null;
		try
		{
			if (!storeOpen)
			{
				openStore(false);
			}
			bo = new ByteArrayOutputStream();
			dos = new DataOutputStream(bo);
			dos.writeLong(record.time);
			dos.writeUTF(record.title);
			dos.writeUTF(record.url);
			dos.writeBoolean(record.trackVisits);
			dos.writeInt(record.visits);
			dos.writeBoolean(record.marked);
			recordStore.setRecord(record.recordId,
					bo.toByteArray(), 0, bo.toByteArray().length);
			success = true;
		}
		catch (Exception ex)
		{
			closeStore(recordStore);
			return false;
		}
		finally
		{
			Utils.closeQuietly(bo);
			Utils.closeQuietly(dos);
		}
		return success;
	}

	/**
	 * Takes a record ID, not a vector position.
	 */
	private void deleteRecord(int index)
	{
		try
		{
			if (!storeOpen)
			{
				openStore(false);
			}
			recordStore.deleteRecord(index);
		}
		catch (Exception ex)
		{
			closeStore(recordStore);
		}
	}

	/**
	 * Closes the store first, because a record store that is still open cannot be deleted. The new
	 * empty store is opened with creation enabled, which raises no not-found exception, so the
	 * defaults are not seeded again.
	 */
	public final void resetStore()
	{
		if (storeOpen)
		{
			closeStore(recordStore);
		}
		try
		{
			RecordStore.deleteRecordStore("h");
		}
		catch (Exception ex)
		{
		}
		openStore(true);
	}

	/**
	 * Visits are recorded only while SettingsScreen.fullLoad is false.
	 */
	public final void onResponse(String title, String url, boolean isFolder)
	{
		if (!SettingsScreen.fullLoad)
		{
			addHistoryEntry(title, url, isFolder);
		}
	}

	private synchronized void addHistoryEntry(String historyTitle,
			String historyURL, boolean historyFlag)
	{
		// Nothing is recorded for a null title or URL, a trimmed title equal to "帮助说明", a title
		// containing "错误页面", or a URL that Utils.isSpecialUrl accepts.
		boolean blacklisted = historyTitle == null || historyURL == null
				|| (historyTitle.trim().equals("帮助说明") ? true
						: (historyTitle.trim().indexOf(
								"错误页面") >= 0 ? true
								: Utils.isSpecialUrl(historyURL)));
		if (blacklisted)
		{
			return;
		}
		if (historyURL.endsWith("/"))
		{
			historyURL = historyURL.substring(0,
					historyURL.length() - 1);
		}
		// A null title was already rejected above, so only an empty title falls back to the URL.
		if (historyTitle == null || historyTitle.length() == 0)
		{
			historyTitle = historyURL;
		}
		BookmarkItem newEntry = new BookmarkItem(
				System.currentTimeMillis(), historyTitle, historyURL,
				true, 0, 1,
				historyFlag);
		// Entries are matched by URL only.
		int targetIndex = indexOf(newEntry.url);
		if (targetIndex != -1)
		{
			BookmarkItem existingEntry = (BookmarkItem) historyList
					.elementAt(targetIndex);
			existingEntry.time = newEntry.time;
			historyList.removeElementAt(targetIndex);
			// The revisited entry moves to the end of historyList as the newest. If the list has
			// 10 entries and the match is at index 8, diff is 10-8-1 = 1 and row 1 moves to the
			// top; at index 5, diff is 4 and sticky becomes -1.
			historyList.addElement(existingEntry);
			int diff = historyList.size() - targetIndex - 1;
			int sticky = (diff < 2) ? diff : -1;
			placeItem(sticky, existingEntry);
			if (newEntry.trackVisits)
			{
				updateFrequentList(existingEntry);
			}
			// Saves the new time and the count that updateFrequentList has just incremented.
			updateRecord(existingEntry);
			return;
		}

		// The oldest entry is evicted only when it has a record ID above zero and the store
		// deletion succeeds; otherwise the list grows past 50.
		if (historyList.size() >= 50)
		{
			BookmarkItem bookmarkToDelete = (BookmarkItem) historyList
					.elementAt(0);
			int storeIndex = bookmarkToDelete.recordId;
			boolean deleted = false;
			if (storeIndex > 0)
			{
				try
				{
					recordStore.deleteRecord(storeIndex);
					deleted = true;
				}
				catch (Exception ex)
				{
				}
				if (deleted)
				{
					historyList.removeElementAt(0);
					frequentList.removeElement(bookmarkToDelete);
				}
			}
		}

		historyList.addElement(newEntry);
		placeItem(-1, newEntry);
		if (newEntry.trackVisits)
		{
			updateFrequentList(newEntry);
		}
		// Saved last, which assigns the recordId that later updates and deletes need.
		saveRecord(newEntry);
	}

	/**
	 * A URL already in the list gets its count raised; a new one is appended.
	 */
	private void updateFrequentList(BookmarkItem newEntry)
	{
		boolean found = false;
		String url = newEntry.url;
		BookmarkItem existing = null;
		int size = frequentList.size();
		for (int i = 0; i < size; i++)
		{
			existing = (BookmarkItem) frequentList.elementAt(i);
			if (url.equals(existing.url))
			{
				found = true;
				break;
			}
		}
		if (found == true)
		{
			existing.visits++;
		}
		else
		{
			frequentList.addElement(newEntry);
		}
		BookmarkItem originalItem;
		// While more than three entries exist, entries at the front with visits of -1 are removed
		// from both vectors and the store. The loop stops at the first entry whose count is not
		// -1.
		while (frequentList.size() > 3)
		{
			originalItem = (BookmarkItem) frequentList.elementAt(0);
			if (originalItem.visits == -1)
			{
				frequentList.removeElementAt(0);
				historyList.removeElement(originalItem);
				deleteRecord(originalItem.recordId);
				continue;
			}
			break;
		}

		sortRecords(frequentList, true);
		refreshFrequent();
	}

	/**
	 * Searches from the newest end and returns the historyList index, or -1 when no entry matches.
	 */
	private int indexOf(String url)
	{
		for (int i = historyList.size() - 1; i >= 0; i--)
		{
			final BookmarkItem bi = (BookmarkItem) historyList.elementAt(i);
			if (url.equals(bi.url))
			{
				return i;
			}
		}
		return -1;
	}

	public final Vector getHistoryList()
	{
		return historyList;
	}

	/**
	 * Change notifications from the folders created by refreshMenu are ignored.
	 */
	public final void onItemChanged(Component source, byte arg1)
	{
	}

	public final void onAction(Command2 command, Component source)
	{
		if (command == gotoCommand)
		{
			Object o = source.getProperty("model");
			if (o == null || !(o instanceof BookmarkItem))
			{
				return;
			}
			BookmarkItem item = (BookmarkItem) o;
			BrowserPage2.commandCode = 2;
			Utils.browser.load(0, item.url);
		}
	}

	/**
	 * Index 0 deletes the focused row, or the whole focused folder; index 1 deletes all history.
	 * Both paths then fix the selection on the home page history tab.
	 */
	public final void onMenuAction(BookmarkMenu controller, int index)
	{
		if (index == 0)
		{
			HistoryStore hs = HistoryStore.this;
			Component source = null;
			if ((source = menuController.focusedItem) instanceof FolderNode)
			{
				FolderNode folderNode = (FolderNode) source;
				int selectedItemIdx = menuController.selectedIndex;
				int count = folderNode.items.size();
				// A focused folder with more than one row loses only its focused row. A single-row
				// folder falls through to the whole-folder branch and is removed entirely.
				if (folderNode.items.focused
						&& count > 1)
				{
					BookmarkItem bi = (BookmarkItem) ((ImageField) ((FolderNode) source).items
							.focusedItem).getProperty("model");
					// A most-visited row is also shown in a time folder. position counts back from
					// the newest entry: with 10 entries and the entry at index 7, position is 2.
					// Since the time folders list newest first with 三天内 before 更早, and 4 recent
					// rows with position 6 gives row 2 of 更早.
					if ("最常访问".equals(((ImageField) folderNode.header).getText()))
					{
						int position = hs.historyList.size()
								- hs.historyList.indexOf(bi) - 1;
						if (position >= 0)
						{
							int recentCount = 0;
							if (hs.threeDaysNode != null)
							{
								recentCount = ((FolderNode) hs.threeDaysNode.parent).list
										.size();
							}
							if (position < recentCount)
							{
								// Removing the last row of a folder removes the folder itself and
								// clears the field that pointed to it.
								if (recentCount == 1)
								{
									menuController.removeNode(hs.threeDaysNode.parent);
									hs.threeDaysNode = null;
								}
								else
								{
									((FolderNode) hs.threeDaysNode.parent).list
											.removeAt(position);
								}
							}
							else if (hs.olderNode != null)
							{
								ItemList ist = ((FolderNode) hs.olderNode.parent).list;
								if (ist.size() == 1)
								{
									menuController.removeNode(hs.olderNode.parent);
									hs.olderNode = null;
								}
								else
								{
									ist.removeAt(position - recentCount);
								}
							}
						}
					}
					else
					{
						// In a time folder the focused row is removed directly; the most-visited
						// folder is rebuilt further down.
						selectedItemIdx = ((FolderNode) source).items.selectedIndex;
						folderNode.items.removeAt(selectedItemIdx);
					}
					hs.historyList.removeElement(bi);
					hs.frequentList.removeElement(bi);
					hs.deleteRecord(bi.recordId);
				}
				else if (count > 0)
				{
					ItemList ist = folderNode.items;
					// Record IDs are collected first and deleted together after the loop.
					int[] indices = new int[count];
					if ("最常访问".equals(((ImageField) folderNode.header).getText()))
					{
						int recentCount = 0;
						if (hs.threeDaysNode != null)
						{
							recentCount = ((FolderNode) hs.threeDaysNode.parent).list
									.size();
						}
						for (int i = 0; i < count; i++)
						{
							BookmarkItem bi = (BookmarkItem) ist.itemAt(i)
									.getProperty("model");
							int position = hs.historyList.size()
									- hs.historyList.indexOf(bi) - 1;
							if (position >= 0)
							{
								if (position < recentCount)
								{
									if (recentCount == 1)
									{
										menuController
												.removeNode(hs.threeDaysNode.parent);
										hs.threeDaysNode = null;
										recentCount = 0;
									}
									else
									{
										((FolderNode) hs.threeDaysNode.parent).list
												.removeAt(position);
										// recentCount is recalculated after each removal so that
										// later positions still map to the correct folder.
										recentCount = ((FolderNode) hs.threeDaysNode.parent).list
												.size();
									}
								}
								else if (hs.olderNode != null)
								{
									ItemList ist2 = ((FolderNode) hs.olderNode.parent).list;
									if (ist2.size() == 1)
									{
										menuController.removeNode(hs.olderNode.parent);
										hs.olderNode = null;
									}
									else
									{
										ist2.removeAt(position - recentCount);
									}
								}
							}
							indices[i] = bi.recordId;
							hs.historyList.removeElement(bi);
							hs.frequentList.removeElement(bi);
						}
					}
					else
					{
						// A time folder is removed whole; a field that pointed into it is cleared.
						menuController.removeAt(selectedItemIdx);
						if (hs.threeDaysNode != null && hs.threeDaysNode.parent == folderNode)
						{
							hs.threeDaysNode = null;
						}
						if (hs.olderNode != null && hs.olderNode.parent == folderNode)
						{
							hs.olderNode = null;
						}
						for (int i = 0; i < count; i++)
						{
							BookmarkItem bi = (BookmarkItem) ist.itemAt(i)
									.getProperty("model");
							indices[i] = bi.recordId;
							hs.historyList.removeElement(bi);
							hs.frequentList.removeElement(bi);
						}
					}
					// The instance already exists here, so this returns hs. A failed deletion
					// stops the remaining ones and closes the store.
					HistoryStore hStore = HistoryStore.getInstance();
					try
					{
						if (!storeOpen)
						{
							hStore.openStore(false);
						}
						for (int i = 0; i < indices.length; i++)
						{
							hStore.recordStore.deleteRecord(indices[i]);
						}
					}
					catch (Exception ex)
					{
						closeStore(hStore.recordStore);
					}
				}
				// frequentMenu is rebuilt from the reduced frequentList, and the most-visited
				// folder is then refilled from it or removed when it is empty.
				hs.refreshFrequent();
				if (hs.mostVisitedNode != null)
				{
					ItemList list = ((FolderNode) hs.mostVisitedNode.parent).list;
					list.clear();
					if (hs.frequentMenu == null
							|| hs.frequentMenu.size() <= 0)
					{
						menuController.removeNode(hs.mostVisitedNode.parent);
						hs.mostVisitedNode = null;
					}
					else
					{
						int size = hs.frequentMenu.size();
						for (int i = 0; i < size; i++)
						{
							list.add(hs.frequentMenu.itemAt(i));
						}
						// An open folder's list that has the focus gives it to its first entry again.
						if (list.focused)
						{
							list.setSelectedIndex(0);
						}
					}
				}
				// Rebuilds the two-row recent menu from the reduced historyList.
				hs.pruneExpired();
				Toast.showMessage("删除历史成功");
			}
		}
		else if (index == 1)
		{
			controller.currentList.clear();
			historyList.removeAllElements();
			frequentList.removeAllElements();
			pruneExpired();
			refreshFrequent();
			// Deletes the store and opens a new empty one, without default entries.
			resetStore();
		}

		// On the history tab with softKeyCode 0, the first recent row gets the selection if the
		// list has focus and the main menu does not; with no recent rows, the history list moves
		// to index 2.
		if (Utils.homePage.getCurrentPage() == Utils.homePage.historyTabIndex
				&& Utils.homePage.softKeyCode == 0)
		{
			if (historyMenu.size() > 0)
			{
				if (historyMenu.focused
						&& !Utils.homePage.mainMenu.focused)
				{
					historyMenu.select(0);
				}
			}
			else
			{
				Utils.homePage.historyList.setSelectedIndex(2);
			}
		}
		Utils.homePage.historyList.refresh();
	}

	/**
	 * Deletes the entry selected in the home page history tab; index 0 there means the frequent
	 * menu, any other index means historyMenu.
	 */
	public final void deleteSelected()
	{
		BookmarkItem bookmarkToDelete = null;
		if (Utils.homePage.historyList.selectedIndex == 0)
		{
			// Menu rows run opposite to the vector order, so row r maps to index size-1-r: with 5
			// entries, row 1 is index 3.
			bookmarkToDelete = (BookmarkItem) frequentList
					.elementAt(frequentList.size() - 1
							- frequentMenu.selectedIndex);
			deleteRecord(bookmarkToDelete.recordId);
			historyList.removeElement(bookmarkToDelete);
			frequentList.removeElement(bookmarkToDelete);
			pruneExpired();
			refreshFrequent();
			if (frequentMenu.size() > 0)
			{
				frequentMenu.select(0);
			}
			else
			{
				Utils.homePage.historyList.setSelectedIndex(2);
			}
		}
		else
		{
			bookmarkToDelete = (BookmarkItem) historyList
					.elementAt(historyList.size() - 1
							- historyMenu.selectedIndex);
			deleteRecord(bookmarkToDelete.recordId);
			historyList.removeElement(bookmarkToDelete);
			frequentList.removeElement(bookmarkToDelete);
			pruneExpired();
			refreshFrequent();
			if (historyMenu.size() > 0)
			{
				historyMenu.select(0);
			}
			else
			{
				Utils.homePage.historyList.setSelectedIndex(2);
			}
		}
		Utils.homePage.historyList.refresh();
		Toast.showMessage("删除历史记录成功！");
	}

}
