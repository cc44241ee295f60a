/*
 * Keeps the browser's bookmarks as a two-level TreeNode model under rootBookmark and mirrors it
 * into two views: bookmarkTree, which shows every node, and bookmarkList, which shows at most six
 * root-level bookmarks. The model is stored as a single record in an RMS store. It can be replaced
 * by XML downloaded from the server or read from a stream, and it can be sent to the server as
 * XML. Editing methods change the TreeNode model, save the record, and then update or rebuild the
 * tree rows and refresh the list. Nodes with isDir set are handled as bookmarks with a path; nodes
 * without it are folders holding bookmarks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Singleton that also acts as the ActionListener of every bookmark row, so each row's move command
 * comes back to onAction; nearly all state is static and shared.
 */
public final class BookmarkManager implements ActionListener {
	/**
	 * Menu that receives results; several methods cast it to BookmarkMenu without an instanceof
	 * check, so it must be a BookmarkMenu before those run.
	 */
	private static MainMenu listener;

	/**
	 * Browser page opened when the server redirects a download; it is released and cleared once a
	 * downloaded tree is installed.
	 */
	private static BrowserPage downloadTask; // 下载task
	/**
	 * Page opened when the server redirects an upload; cancelUpload releases it.
	 */
	private static BrowserPage uploadTask; // 上传task

	/**
	 * Short list rebuilt by refreshList; its last entry can be the main screen's extra item.
	 */
	public static ItemList bookmarkList = new ItemList(false, Utils.strings[85]);
	public static BookmarkTree bookmarkTree = new BookmarkTree(null, Utils.strings[176]);

	/**
	 * Shared by all rows and loaded once by the first constructor call.
	 */
	private static Image folderIcon = null;
	private static Image bookmarkIcon = null;

	/**
	 * Starts null and is replaced wholesale by loadBookmarks, downloadBookmarks and
	 * importBookmarks, so one of these must run before the view and save methods.
	 */
	public static TreeNode rootBookmark; // 书签根节点

	/**
	 * One shared instance, which onAction recognises by reference.
	 */
	private static Command2 moveCommand = new Command2("\u8f6c\u5230", 4, 2); // 转到（打开书签地址）

	private static RecordStore recordStore; // 数据库
	/**
	 * saveBookmarks, loadBookmarks and handleMenu reopen the store while this is false.
	 */
	private static boolean recordStoreOpen = false; // 数据库是否打开

	// 打开rms数据库
	private static void openRecordStore() {

		Utils.closeQuietly(BookmarkManager.recordStore);

		try {
			// Opens the store named "b", creating it if absent; the flag is set only when this
			// succeeds, and a failure is swallowed.
			BookmarkManager.recordStore = RecordStore
					.openRecordStore("b", true);
			BookmarkManager.recordStoreOpen = true;
		} catch (Exception ex) {
		}
	}

	// 关闭rms数据库
	private static void closeRecordStore() {
		// Used after load failures so the next save or load opens the store again.
		Utils.closeQuietly(BookmarkManager.recordStore);
		BookmarkManager.recordStore = null;
		BookmarkManager.recordStoreOpen = false;
	}

	private static BookmarkManager instance;


	// 保证只能初始化一个对象
	public static BookmarkManager getInstance() {
		// Created on the first call; the constructor opens the store and loads the icons.
		if (BookmarkManager.instance == null)
			BookmarkManager.instance = new BookmarkManager();
		return BookmarkManager.instance;
	}

	// 私有的构造函数
	private BookmarkManager() {

		// 用于初始化书签图标等
		openRecordStore();
		// The icons are static, so later instances skip reloading them.
		if (folderIcon == null) {
			// 目录
			folderIcon = Utils.loadImage("g");
			//书签
			bookmarkIcon = Utils.loadImage("h");
		}
	}

	/**
	 * Both methods only store the menu in listener.
	 */
	public static void bindListener(MainMenu bookmarkMenu) {
		listener = bookmarkMenu;
	}

	public static void setListener(MainMenu bookmarkMenu) {
		listener = bookmarkMenu;
	}

	// 重绘书签树
	public final void refreshTree() {

		// Appends rows without clearing first, so callers run bookmarkTree.removeAll() beforehand
		// or rows would be duplicated.
		int bookmarkCount = rootBookmark.childCount();
		// 遍历根节点
		for (int index = 0; index < bookmarkCount; index++) {
			TreeNode node = rootBookmark.getChild(index);
			// Nodes with isDir set become bookmark rows with the move command; other nodes become
			// folder rows, and their children are attached through appendChild.
			if (node.isDir) {
				// 书签
				ImageField imageField = createBookmarkItem(node, 1);
				bookmarkTree.append(imageField);
			} else {
				// 文件夹
				ImageField imageField = createFolderItem(node);
				bookmarkTree.append(imageField);
				// 子书签
				int count = node.childCount();
				for (int i = 0; i < count; i++) {
					TreeNode n2 = node.getChild(i);
					ImageField childField = createBookmarkItem(n2, 1);
					bookmarkTree.appendChild(imageField, childField);
				}
			}
		}

		bookmarkTree.expandedImage = bookmarkIcon;
		bookmarkTree.collapsedImage = folderIcon;

	}

	// 重绘书签列表
	public final void refreshList() {

		// -1 means no row was focused, and then no selection is restored after the rebuild.
		int selectedIndex = -1;

		// The main screen's extra item is taken out before the rebuild and appended again at the
		// end, so it stays after the bookmark rows.
		ItemList lastItem = (Utils.mainScreen != null) ? Utils.mainScreen.extraList : null;
		if (lastItem != null)
			bookmarkList.removeItem(lastItem);

		if (bookmarkList.focused)
			selectedIndex = bookmarkList.selectedIndex;


		bookmarkList.removeAll();


		// 树节点为空的情况
		if (rootBookmark.childCount() == 0) {
			// 按照previous进行复原
			if (lastItem != null && !bookmarkList.containsItem(lastItem))
				bookmarkList.append(lastItem);
			return;
		}

		int curcount = 0;
		// 根节点的所有子节点
		int count = BookmarkManager.rootBookmark.childCount();
		// Folders are skipped, so the six slots go to the first six root-level bookmarks in child
		// order; with nine root bookmarks, only the first six are shown.
		for (int i = 0; i < count; i ++) {
			// 要显示的最多6个
			if (curcount >= 6)
				break;
			final TreeNode node = BookmarkManager.rootBookmark.getChild(i);
			if (node.isDir) {
				curcount++;
				ImageField imageField = createBookmarkItem(node, 1);
				bookmarkList.append(imageField);
			}
		}

		// 之前没有选中项的情况
		if (selectedIndex == -1) {
			// 按照previous进行复原
			if (lastItem != null)
				bookmarkList.append(lastItem);
			return;
		}
		
		// Clamps the old selection: if row 5 was selected and three bookmarks remain, row 2 is
		// selected. This happens before the extra item is re-added.
		if (selectedIndex >= bookmarkList.size())
			bookmarkList.select(bookmarkList.size() - 1);
		else
			bookmarkList.select(selectedIndex);


		if (lastItem != null && !bookmarkList.containsItem(lastItem))
			bookmarkList.append(lastItem);
	}

	// 创建新文件夹
	private static ImageField createFolderItem(TreeNode node) {
		// Folder rows toggle on click and carry both icons in imageA and imageB; they get no
		// action listener and no model data.
		ImageField imageField = new ImageField(node.name, folderIcon,
				Utils.strings[179]);
		imageField.toggleOnClick = true;
		imageField.imageA = folderIcon;
		imageField.imageB = bookmarkIcon;
		return imageField;
	}

	// 创建新书签
	private ImageField createBookmarkItem(TreeNode node, int type) {

		// 书签图标
		Image icon = ImageCache.getImage2(node.path);
		// The icon comes from ImageCache and is looked up by the node's path.
		ImageField imageField = new ImageField(node.name, icon,
				Utils.strings[179]);

		// type为1时添加转到命令
		if (type == 1) {
			// addBookmark passes BookmarkOperateForm.moveMode as type, so rows get the move
			// command only while that mode is 1.
			imageField.addCommand(BookmarkManager.moveCommand, false);
		}
		// The node is stored under "model" so onAction can get back from the row to the bookmark.
		imageField.putData("model", node);
		imageField.setActionListener(this);
		return imageField;

	}
	

	// 返回当前选中的书签或目录
	public static TreeNode getSelectedBookmark() {

		// The tree's selected row index is used as a root child index, which matches because
		// refreshTree appends one row per root child, in order.
		int index = bookmarkTree.selectedIndex; // 选中项下标
		TreeNode node = rootBookmark.getChild(index); // 获得node
		if (node == null)
			return null;
		// Bookmarks and empty folders are returned as they are; only a folder with children can
		// resolve to one of its bookmarks.
		if (node.isDir || node.childCount() == 0) {
			return node;
		}

		// A non-empty folder row is cast to FolderNode. When its inner list has focus, the focused
		// child is returned; otherwise the folder itself is returned.
		FolderNode folderNode = (FolderNode) bookmarkTree.focusedItem;
		if (folderNode.list.focused) // 显示时焦点
			return node.getChild(folderNode.childList.selectedIndex);

		return node;

	}


	/**
	 * Updates only the visible text of a renamed node's row, finding the row by node.index (plus
	 * parent.index inside a folder); it does not save the record.
	 */
	public final void renameItem(TreeNode node) {

		if (node.isDir) {
			if (node.parent == rootBookmark) {
				final ImageField treeItem = (ImageField) bookmarkTree.itemAt(node.index);
				treeItem.setText(node.name);
			} else {
				// A bookmark inside a folder is found in two steps: first the folder row at
				// parent.index, then that folder's child list at node.index.
				final FolderNode folderTreeItem = (FolderNode) bookmarkTree.itemAt(node.parent.index);
				final ImageField bookmarkTreeItem = (ImageField) folderTreeItem.childList.itemAt(node.index);
				bookmarkTreeItem.setText(node.name);
			}
		} else {
			Component treeItem2 = bookmarkTree.itemAt(node.index);
			// A folder row may be a FolderNode, whose header carries the name, or a plain
			// ImageField; both cases are handled.
			if (treeItem2 instanceof FolderNode) {
				FolderNode fn = (FolderNode) treeItem2;
				ImageField title = (ImageField) fn.header;
				title.setText(node.name);
			} else if (treeItem2 instanceof ImageField) {
				ImageField imageField = (ImageField) treeItem2;
				imageField.setText(node.name);
			}
		}

		// The rows were edited in place, so an update is enough; the list is rebuilt because it
		// shows the names too.
		bookmarkTree.update(false);
		refreshList();
	}

	/**
	 * Builds the row for a node already attached to its parent in the model; node.index and
	 * parent.index must already hold their final values.
	 */
	public final void addBookmark(TreeNode node, byte mode) {

		// A new folder goes to the end of the tree and becomes selected.
		if (!node.isDir) { // 新建文件夹
			final ImageField imageField = createFolderItem(node);
			bookmarkTree.append(imageField);
			bookmarkTree.select(node.index);
		} else { // 新建书签
			ImageField imageField = createBookmarkItem(node, mode);

			// 加至树中
			if (node.parent == BookmarkManager.rootBookmark) {
				bookmarkTree.append(imageField);
				bookmarkTree.select(node.index);
			} else {
				// 创建用于展示的控件
				Component component = bookmarkTree.itemAt(node.parent.index);
				// The parent folder row may be a plain ImageField, which goes through appendChild,
				// or a FolderNode, whose child list takes the row directly.
				if (component instanceof ImageField) {
					ImageField treeItem = (ImageField) component;
					bookmarkTree.appendChild(treeItem, imageField);
				} else if (component instanceof FolderNode) {
					FolderNode folderTreeItem = (FolderNode) component;
					folderTreeItem.childList.append(imageField);
				}
				// 选中
				bookmarkTree.select(node.parent.index);

				// Once selected, the parent row is the focused item; it is cast to FolderNode here
				// so it can be expanded and the new child at node.index focused.
				FolderNode folderTreeItem = (FolderNode) bookmarkTree.focusedItem;
				folderTreeItem.expand();
				folderTreeItem.selectChild(node.index);
			}
		}
		bookmarkTree.update(false);
		refreshList();
	}


	// moveBookmark and refreshTree under the names ListEditScreen uses.
	public final boolean moveSelectedTo(int targetIndex) {
		return moveBookmark(targetIndex);
	}

	public final void updateView() {
		refreshTree();
	}

	// 调整至目标
	public final boolean moveBookmark(final int targetIndex) {
		// Moves the selected node among its siblings so that it lands before the row at
		// targetIndex, then saves and rebuilds both views. A node without a parent is not moved,
		// but the views are still rebuilt, and true is returned in every case.
		final TreeNode selectedNode = BookmarkManager.getSelectedBookmark();
		// 非文件夹枝干
		if (selectedNode.parent != null) {
			// Removing the node first shifts later siblings down, so a target after it is reduced
			// by one. Example: with A,B,C,D,E, moving B with target 4 gives index 3, and inserting
			// at 3 yields A,C,D,B,E.
			int index = (targetIndex > selectedNode.index) ? (targetIndex - 1)
					: targetIndex;
			// 位置不变时不用做任何处理
			if (index != selectedNode.index) {

				// 取消对自身的引用
				selectedNode.parent.removeChild(selectedNode);

				TreeNode targetNode = selectedNode.parent;
				// A position past the last sibling falls back to addChild.
				if (index >= targetNode.childCount()) {
					targetNode.addChild(selectedNode);
				} else {
					//选中node的index以放入的index
					selectedNode.index = (short) index; 

					targetNode.children.insertElementAt(selectedNode, index);
					// 后续node的index++
					for (int i = index + 1, n = targetNode.childCount(); i < n; i++) {
						TreeNode internalNode = targetNode.getChild(i);
						internalNode.index = (short) (internalNode.index + 1);
					}
				}

				//更新记录
				saveBookmarks();
			}
		}

		// The tree is cleared here because refreshTree only appends.
		bookmarkTree.removeAll();
		refreshTree();
		refreshList();
		return true;
	}


	/**
	 * Returns the root's name at position 0, then the names of root-level folders in child order;
	 * the forms offer these as destinations. Example: folders F1 and F2 give [root name, F1, F2].
	 */
	private static String[] getCategoryNames() {
		Vector nodeNames = new Vector();
		nodeNames.addElement(BookmarkManager.rootBookmark.name);
		
		int count = BookmarkManager.rootBookmark.childCount();
		for (int i = 0; i < count; i++) {
			TreeNode node = BookmarkManager.rootBookmark.getChild(i);
			if (!node.isDir) // 只加入将书签的目录
				nodeNames.addElement(node.name);
		}

		final String[] result = new String[nodeNames.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = (String) nodeNames.elementAt(i);
		return result;
	}

	public static void newFolder() {

		BookmarkOperateForm operateForm = new BookmarkOperateForm(
				"新建目录", Utils.strings[183]);
		// Opens the new-folder form in operation 4 and stores the current screen so the form can
		// return to it.
		operateForm.selectOperation(4);
		BookmarkOperateForm.previousScreen = FormNavigator.getCurrent();
		FormNavigator.setCurrent(operateForm);
	}

	// 确认删除书签
	public final void confirmDelete() {

		final TreeNode node = BookmarkManager.getSelectedBookmark();
		// Nodes without isDir are folders, so the prompt warns that the folder's bookmarks will go
		// too.
		final String message = (!node.isDir) ? "删除书签目录及目录中所有书签？" : "删除书签？";

		// The pushed manager and code 4 match the cmd value that handleMenu treats as deleting the
		// selected node.
		Utils.callbackStack.push(this);
		Utils.callbackStack.push(new Integer(4));
		Utils.showAlert("删除", message,
				12, true);
	}

	// 上传书签
	public final void uploadBookmarks() {

		// Uploading needs a non-empty cid; without one the menu returns to its parent and an alert
		// explains why.
		final String cid = Utils.getCid();
		if (cid == null || cid.length() == 0) {
			((BookmarkMenu) listener).returnToParent();
			Utils.showAlert("同步错误",
					"未登录用户不能进行上传操作", 1, false);
			return;
		}

		boolean result = false;
		// UTF-8
		final StringBuffer xml = new StringBuffer();
		// Builds the body: uid, cid and sync time, then each root-level bookmark as a bookmark
		// element and each folder as a category element wrapping its bookmarks. Example: folder F
		// with bookmark B at URL U gives <category name="F"><bookmark
		// name="B">U</bookmark></category>.
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<userbookmark>");


		xml.append("<uid>");
		xml.append(Utils.getUid());
		xml.append("</uid>");

		xml.append("<cid>");
		xml.append(Utils.getCid());
		xml.append("</cid>");

		xml.append("<synctime>");
		xml.append(Utils.getSyncTime());
		xml.append("</synctime>");

		// 遍历书签
		xml.append("<bookmarks>");

		int bookmarkCount = BookmarkManager.rootBookmark.childCount();
		if (bookmarkCount > 0) {
			// 根目录下
			for (int i = 0; i < bookmarkCount; i++) {
				TreeNode node = BookmarkManager.rootBookmark.getChild(i);
				if (node.isDir) {
					// 独立书签
					xml.append("<bookmark name=\"");
					// Names and paths go through escapeXml here, and parseBookmarks applies
					// unescapeXml to the same fields when reading.
					xml.append(Utils.escapeXml(node.name));
					xml.append("\">");
					xml.append(Utils.escapeXml(node.path));
					xml.append("</bookmark>");
				} else {
					// 书签目录
					xml.append("<category name=\"");
					xml.append(Utils.escapeXml(node.name));
					xml.append("\">");

					// 下属书签
					int count = node.childCount();
					for (int j = 0; j < count; j++) {
						TreeNode n2 = node.getChild(j);
						xml.append("<bookmark name=\"");
						xml.append(Utils.escapeXml(n2.name));
						xml.append("\">");
						xml.append(Utils.escapeXml(n2.path));
						xml.append("</bookmark>");
					}
					xml.append("</category>");
				}
			}
		}

		xml.append("</bookmarks>");
		xml.append("</userbookmark>");

		HttpConnection connection = null;
		DataOutputStream outputStream = null;
		try {
			// The URL carries option bm_upload plus the parameters from buildRequestParams; the
			// XML is sent as a UTF-8 POST body.
			final String requestUrl = buildRequestParams("bm_upload").toString();
			connection = Utils.openConnection(requestUrl);
			connection.setRequestMethod(HttpConnection.POST);

			outputStream = connection.openDataOutputStream();
			outputStream.write(xml.toString().getBytes("UTF-8"));

			// 获取返回状态码
			int responseCode = connection.getResponseCode();


			// Only HTTP 200 can count as success; any other response code leaves result false.
			switch (responseCode) {

			case HttpConnection.HTTP_OK: {
				// A status header of 382 hands the flow to a browser page that loads the
				// x-location URL, and the method returns without reporting a result; cancelUpload
				// is what releases that page and reports one.
				int status = connection.getHeaderFieldInt("status", -1);
				// 需要跳转到x-location页面
				if (status == 382) {
					String outField = connection.getHeaderField("x-location");
					BrowserPage2 p = new BrowserPage2(Utils.strings[199]);
					uploadTask = new BrowserPage(0, "上传书签", Utils.strings[196]);
					uploadTask.setState(1, listener);
					uploadTask.setCurrentPage(p);
					uploadTask.addBaseItems();
					uploadTask.initLayout();
					uploadTask.addBaseItems();
					uploadTask.add(p);

					uploadTask.setCommandHandler(uploadTask);
					FormNavigator.setCurrent(uploadTask);

					if (listener instanceof BookmarkMenu)
						((BookmarkMenu) listener).clearTabItems();

					p.owner = uploadTask;
					p.load(outField);
					return;
				}
				// Any other status header on a 200 response counts as a successful upload.
				result = true;
			}

			break;
			}

		} catch (Exception ex) {
			result = false;
		} finally {
			// This block also runs on the early return above, so the stream and the connection are
			// closed on every path.
			Utils.closeQuietly(outputStream);
			Utils.closeConnection(connection);
		}

		if (listener instanceof BookmarkMenu)
			((BookmarkMenu) listener).showResult(result);
	}

	public final void downloadBookmarks() {

		String cid = Utils.getCid();
		// Here only a null cid blocks the download.
		if (cid == null) {
			((BookmarkMenu) listener).returnToParent();
			Utils.showAlert("提示",
					"未登录用户不能进行下载操作", 1, false);
			return;
		}


		HttpConnection connection = null;
		DataInputStream inputStream = null;
		TreeNode downloadTree = null;

		boolean result = false;
		try {
			final String requestUrl = buildRequestParams("bm_download").toString();
			connection = Utils.openConnection(requestUrl);
			connection.setRequestMethod(HttpConnection.POST);
			int responseCode = connection.getResponseCode();

			switch (responseCode) {

			case HttpConnection.HTTP_OK:
				// Status 382 hands off to a download page in state 2, as in uploadBookmarks.
				// Status 304 ends with an alert and no result report. Any other status reads the
				// body as bookmark XML.
				int status = connection.getHeaderFieldInt("status", -1);
				// 需要跳转到x-location页面
				if (status == 382) {
					String location = connection.getHeaderField("x-location");
					BrowserPage2 p = new BrowserPage2(Utils.strings[199]);
					downloadTask = new BrowserPage(0, "下载书签",
							Utils.strings[196]);
					downloadTask.setState(2, listener);
					downloadTask.setCurrentPage(p);
					downloadTask.addBaseItems();
					downloadTask.initLayout();
					downloadTask.addBaseItems();
					downloadTask.add(p);

					downloadTask.setCommandHandler(downloadTask);
					FormNavigator.setCurrent(downloadTask);

					if (listener instanceof BookmarkMenu)
						((BookmarkMenu) listener).clearTabItems();

					p.owner = downloadTask;
					p.load(location);

					return;
				}

				// 空数据
				if (status == 304) {
					((BookmarkMenu) listener).returnToParent();
					Utils.showAlert("提示",
							"您还没有上传过书签，不能下载！", 1, false);
					return;
				}

				// A parse failure returns null here, which leaves the current bookmarks in place.
				inputStream = connection.openDataInputStream();
				downloadTree = parseBookmarks(inputStream);
			}

		} catch (Exception ex) {
			result = false;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();

				if (connection != null)
					connection.close();
			} catch (Exception ex) {
			}
		}

		// The bookmarks are replaced only if the downloaded tree has at least one child, so an
		// empty or failed download keeps the old data and reports failure.
		if (downloadTree != null && downloadTree.childCount() > 0) {
			result = true;
			BookmarkManager.rootBookmark = downloadTree;
			saveBookmarks();
			bookmarkTree.removeAll();
			refreshTree();
			// The redirect page, if one was opened, is released once its data is installed.
			if (downloadTask != null) {
				downloadTask.release();

				downloadTask = null;
			}
			refreshList();
		}

		if (listener instanceof BookmarkMenu)
			((BookmarkMenu) listener).showResult(result);

	}

	// 从数据流导入书签
	public final void importBookmarks(DataInputStream stream) {


		// Unlike downloadBookmarks, any tree that parsed without error replaces the current one,
		// even an empty tree.
		TreeNode newTree = parseBookmarks(stream);
		boolean result = false;
		if (newTree != null) {
			result = true;
			BookmarkManager.rootBookmark = newTree;
			saveBookmarks();
			bookmarkTree.removeAll();
			refreshTree();
			if (downloadTask != null) {
				downloadTask.release();
				downloadTask = null;
			}
			refreshList();

		}

		if (listener instanceof BookmarkMenu)
			((BookmarkMenu) listener).showResult(result);
	}



	// 上传结束，释放上传页面
	public static void cancelUpload() {

		if (uploadTask != null) {
			uploadTask.release();
			uploadTask = null;
		}

		if (listener instanceof BookmarkMenu)
			((BookmarkMenu) listener).showResult(true);
	}

	// 创建request参数UrlBuilder
	private static UrlBuilder buildRequestParams(String option) {
		// Builds the service URL from ResourceLoader.baseUrl plus "m" and the parameters sent with
		// each bookmark request.
		UrlBuilder creator = new UrlBuilder(ResourceLoader.baseUrl + "m", (byte) 0);

		// The uid parameter carries the encoded cid, not getUid().
		String uid = Utils.encode(Utils.getCid());
		creator.putParam("uid", uid);
		creator.putParam("tid", "-1");
		creator.putParam("pid", "-1");
		String dataType = (Utils.wapMode) ? "0" : "1";
		creator.putParam("l", dataType);
		
		// 字体
		int fontSize = 0;
		// Maps the setting to a font code: setting 3 sends 2, setting 4 sends 1, and anything else
		// sends 0.
		if (SettingsScreen.fontSize == 3)
			fontSize = 2;
		else if (SettingsScreen.fontSize == 4)
			fontSize = 1;
		final String font = Utils.fontParam(fontSize);
		creator.putParam("f", font);
		creator.putParam("s", ResourceLoader.getViewportSize());
		creator.addParam("sz", 25);

		creator.putParam("option", option);
		// 版本
		String version = Utils.getAppVersion();
		creator.putParam("app_version", version);

		return creator;
	}

	// 解析下载的xml数据
	private static TreeNode parseBookmarks(DataInputStream inputStream) {
		// 初始化根节点
		TreeNode node = TreeNode.createFolder("书签", null, 0);
		// 下属节点
		String title = null, url = null;
		// Builds a fresh tree from the XML. Category elements become folders under the new root;
		// bookmark elements become bookmarks under the open category, or under the root outside
		// any category. The root is returned only if the parser reached the end of the document;
		// any exception gives null.
		boolean isFinished = false;
		boolean isBookmark = false;
		// Tracks the open category and returns to the root at each category end tag.
		TreeNode parent = node;

		final XmlParser parser = new XmlParser();

		// 解析
		try {
			parser.setInput(inputStream, "UTF-8");

			int parserEvent = parser.getEventType();
			// 1: 文档结束
			while (parserEvent != 1) {
				switch (parserEvent) {

				case 2: // 开始标签
					// Names are read from attribute 0, so the name must be the first attribute;
					// new nodes get the current time as their fourth argument.
					if ("category".equals(parser.getName())) {
						TreeNode folder = TreeNode.createFolder(Utils.unescapeXml(parser
								.getAttributeValue(0)), node, System.currentTimeMillis());
						node.addChild(folder);
						parent = folder;
					} else if ("bookmark".equals(parser.getName())) {
						title = Utils.unescapeXml(parser.getAttributeValue(0));
						isBookmark = true;
					}
					break;

				case 4: // 文本
					// Text is kept only inside a bookmark element, so text between other tags is
					// ignored.
					if (isBookmark) {
						url = Utils.unescapeXml(parser.getText());
					}
					break;

				case 3: // 结束标签
					// The bookmark node is created at its end tag, when both its name and its URL
					// text have been read.
					if ("bookmark".equals(parser.getName())) {
						final TreeNode bookmarkNode = TreeNode.createBookmark(title, url, parent,
								System.currentTimeMillis());
						parent.addChild(bookmarkNode);

						isBookmark = false;
					} else if ("category".equals(parser.getName())) {
						parent = node;
					}
					break;
				}

				parserEvent = parser.next();
			}

			isFinished = true;
		} catch (Exception ex) {
		}

		return (isFinished) ? node : null;
	}

	// button的响应
	public final void onAction(Command2 command, Component item) {
		// Only the move command is handled: it opens the node path stored in the row, with
		// commandCode 1.
		if (command == BookmarkManager.moveCommand) {
			Object treeNode = item.getData("model");
			if (treeNode != null && treeNode instanceof TreeNode) {
				TreeNode selectedNode = (TreeNode) treeNode;

				BrowserPage2.commandCode = 1;
				Utils.browser.open(0, selectedNode.path);
				// 去除引用，清理资源
				listener = null;
			}
		}
	}

	/**
	 * Matches the root by name, or else the first root-level folder with that name; bookmarks and
	 * nested nodes are not searched, and null text or no match gives null.
	 */
	public static TreeNode findBookmarkByName(String text) {

		if (text != null) {
			// 是否和根目录同名
			if (text.equals(BookmarkManager.rootBookmark.name))
				return BookmarkManager.rootBookmark;

			int bookmarkCount = BookmarkManager.rootBookmark.childCount();
			for (int i = 0; i < bookmarkCount; i++) {
				TreeNode node = BookmarkManager.rootBookmark.getChild(i);
				if (!node.isDir && text.equals(node.name))
					return node;
			}
		}

		return null;
	}

	// 从数据库加载书签
	public final void loadBookmarks() {

		try {
			// 数据库中没有记录时使用默认书签
			boolean loadDefault = BookmarkManager.recordStore.getNumRecords() <= 0;
			// An empty store gets ten fixed root-level bookmarks, numbered 1 to 10 in their fourth
			// argument; this returns without saving them.
			if (loadDefault) {
				// 空数据的情况
				BookmarkManager.rootBookmark = TreeNode.createFolder("书签", null, 0);
				TreeNode tn;
				tn = TreeNode.createBookmark("新浪", "http://3g.sina.com.cn/", 
						BookmarkManager.rootBookmark, 1);
				BookmarkManager.rootBookmark.addChild(tn);
				tn = TreeNode.createBookmark("淘宝", "http://wap.taobao.com/",
						BookmarkManager.rootBookmark, 2);
				BookmarkManager.rootBookmark.addChild(tn);
				tn = TreeNode.createBookmark("搜狐", "http://wap.sohu.com/",
						BookmarkManager.rootBookmark, 3);
				BookmarkManager.rootBookmark.addChild(tn);
				tn = TreeNode.createBookmark("网易", "http://3g.163.com/",
						BookmarkManager.rootBookmark, 4);
				BookmarkManager.rootBookmark.addChild(tn);
				tn = TreeNode.createBookmark("百度贴吧", "http://wapp.baidu.com/",
						BookmarkManager.rootBookmark, 5);
				BookmarkManager.rootBookmark.addChild(tn);
				tn = TreeNode.createBookmark("人人", "http://3g.renren.com/",
						BookmarkManager.rootBookmark, 6);
				BookmarkManager.rootBookmark.addChild(tn);
				tn = TreeNode.createBookmark("IT168", "http://wap.it168.com/",
						BookmarkManager.rootBookmark, 7);
				BookmarkManager.rootBookmark.addChild(tn);
				tn = TreeNode.createBookmark("凤凰", "http://wap.ifeng.com/",
						BookmarkManager.rootBookmark, 8);
				BookmarkManager.rootBookmark.addChild(tn);
				tn = TreeNode.createBookmark("腾讯", "http://3g.qq.com/",
						BookmarkManager.rootBookmark, 9);
				BookmarkManager.rootBookmark.addChild(tn);
				tn = TreeNode.createBookmark("开心", "http://wap.kaixin001.com/",
						BookmarkManager.rootBookmark, 10);
				BookmarkManager.rootBookmark.addChild(tn);

				return;
			}

			// 打开数据库
			if (!BookmarkManager.recordStoreOpen)
				openRecordStore();

			try {
				String category = "\u4e66\u7b7e";

				BookmarkManager.rootBookmark = TreeNode.createFolder(category, null, 0);

				TreeNode parent = BookmarkManager.rootBookmark;
				// Everything is in record 1: an int count followed by that many entries, each read
				// as title, flag, short title, URL and time.
				ByteArrayInputStream bis = new ByteArrayInputStream(BookmarkManager.recordStore.getRecord(1));
				DataInputStream dis = new DataInputStream(bis);

				int recordCount = dis.readInt();
				// 遍历记录，为相应节点进行赋值
				for (int i = 0; i < recordCount; i++) {
					// 读取记录
					String title = dis.readUTF();
					boolean dir = dis.readBoolean();
					String shortTitle = dis.readUTF();
					String url = dis.readUTF();
					long saveTime = dis.readLong();
					// A record with the flag set is a bookmark whose title names its parent. The
					// root's name selects the root; other names are resolved with
					// findBookmarkByName unless they match the current parent. A bookmark whose
					// parent is not found is dropped.
					if (dir) {
						if (title.equals(category))
							parent = BookmarkManager.rootBookmark;
						else if (parent == null || !title.equals(parent.name))
							parent = findBookmarkByName(title);

						if (parent != null) {
							TreeNode internalNode = TreeNode.createBookmark(shortTitle, url,
									parent, saveTime);
							parent.addChild(internalNode);
						}
					} else {
						// A record without the flag becomes a folder under the root and the new
						// current parent; saveBookmarks writes every root-level entry before any
						// folder's children, so each folder exists before its bookmarks are read.
						parent = TreeNode.createFolder(shortTitle, BookmarkManager.rootBookmark,
								saveTime);
						BookmarkManager.rootBookmark.addChild(parent);
					}
				}
			} catch (Exception ex) {
				// A failure part-way leaves rootBookmark holding what was read so far, and closes
				// the store so the next save or load reopens it.
				closeRecordStore();
			}
		} catch (Exception ex) {
			closeRecordStore();
		}
	}

	//保存书签到数据库
	public static boolean saveBookmarks() {
		// 打开数据库
		if (!BookmarkManager.recordStoreOpen)
			openRecordStore();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		// The count covers every root-level node plus the children of each folder. Example:
		// bookmark A and folder F holding B and C give 2 + 2 = 4.
		int childCount = rootBookmark.childCount();
		int index = childCount;
		for (int i = 0; i < childCount; i++) {
			TreeNode treeNode = rootBookmark.getChild(i);
			if (!treeNode.isDir)
				index += treeNode.childCount();
		}
		try {
			//书签个数
			dos.writeInt(index);
			// All root-level nodes are written first and the folder contents after them, which is
			// the order loadBookmarks relies on.
			for (int i = 0; i < childCount; i++) {
				TreeNode treeNode = rootBookmark.getChild(i);
				treeNode.write(dos);
			}
			for (int i = 0; i < childCount; i++) {
				TreeNode treeNode = rootBookmark.getChild(i);
				if (!treeNode.isDir)
					treeNode.writeChildren(dos);
			}
			// 写入数据库
			byte route[] = bos.toByteArray();
			// The whole tree is one record: the first save adds it, and later saves overwrite
			// record 1.
			if (BookmarkManager.recordStore.getNumRecords() <= 0)
				BookmarkManager.recordStore.addRecord(route, 0, route.length);
			else
				BookmarkManager.recordStore.setRecord(1, route, 0, route.length);
			return true;

		} catch (Exception e) {
			// Any write or store failure returns false and leaves the in-memory tree as it is.
			return false;
		} finally {
			Utils.closeQuietly(bos);
			Utils.closeQuietly(dos);
		}
	}

	// 新建书签界面
	public static void showAddBookmark(final String title, final String url,
			boolean toRoot, boolean singleOp) {

		// 操作界面
		BookmarkOperateForm p = new BookmarkOperateForm("新建书签",
				Utils.strings[183]);
		// Operation 1 is set with singleOp, and overwrite comes from toRoot, before the fields are
		// filled.
		p.editMode = false;
		p.overwrite = toRoot;
		p.setOperation(1, singleOp);

		// 目录名
		String[] nodeNames = BookmarkManager.getCategoryNames();

		// Title and URL are prefilled only when they hold more than whitespace.
		if (title != null && title.trim().length() > 0)
			p.titleField.setText(title);
		if (url != null && url.trim().length() > 0)
			p.urlField.setText(url);

		// The destination list starts on the root, which getCategoryNames puts first; updatePath
		// runs after the form is shown.
		p.pathItem.setItems(nodeNames);
		p.pathItem.selectFirst();
		BookmarkOperateForm.previousScreen = FormNavigator.getCurrent();
		FormNavigator.setCurrent(p);
		p.updatePath(p.pathItem.getSelected());
	}

	//返回标题与url
	public static String[] getSelectedShortInfo() {

		final TreeNode node = BookmarkManager.getSelectedBookmark();
		// Only bookmarks give info: the title is cut to four characters ("ABCDEF" becomes "ABCD")
		// and paired with the path; folders give null.
		if (node.isDir) {
			String title = node.name;
			if (title.length() > 4)
				title = title.substring(0, 4);
			return new String[] { title, node.path };
		}

		return null;
	}


	public static void showEditBookmark() {
		// 编辑界面
		BookmarkOperateForm p = new BookmarkOperateForm("编辑书签",
				Utils.strings[183]);
		// moveMode 1 makes rows added later through placeBookmark carry the move command.
		BookmarkOperateForm.moveMode = 1;

		final TreeNode node = BookmarkManager.getSelectedBookmark();
		// A bookmark gets operation 2 with its parent preselected among the destinations; a folder
		// gets operation 3, where only its name can be edited.
		if (node.isDir) {
			p.selectOperation(2);
			String[] nodeNames = BookmarkManager.getCategoryNames();
			p.pathItem.setItems(nodeNames);
			p.pathItem.selectByText(node.parent.name);
			p.titleField.setText(node.name);
			p.urlField.setText(node.path);
		} else {
			p.headerLabel.setText("编辑目录");
			p.selectOperation(3);
			p.nameField.setText(node.name);
		}

		BookmarkOperateForm.previousScreen = FormNavigator.getCurrent();
		FormNavigator.setCurrent(p);
		p.updatePath(p.pathItem.getSelected());
	}

	// 可移至的目录列表
	public static void showMoveDialog() {

		BookmarkOperateForm p = new BookmarkOperateForm("可移至的目录列表",
				Utils.strings[183]);
		// The form and moveMode are set up before the checks below, which can return with only an
		// alert.
		BookmarkOperateForm.moveMode = 1;

		p.selectOperation(5);

		//目录
		final TreeNode node = BookmarkManager.getSelectedBookmark();
		// Only bookmarks can move; folders stay under the root.
		if (!node.isDir) {
			Utils.showAlert("提示", "书签目录只能在根目录下，无法移至其他目录", 1, false);
			return;
		}

		final String[] nodeNames = getCategoryNames();
		final int length = nodeNames.length;
		// A single name means the root is the only destination.
		if (length == 1) {
			Utils.showAlert("提示", "没有可移到的目录", 1, false);
			return;
		}

		// Copies every destination except the node's current parent. Example: [root, F1, F2] with
		// parent F1: the loop copies root and stops at 1, then arraycopy puts F2 into slot 1,
		// giving [root, F2].
		int count = 0;
		String[] names = new String[length - 1];
		while (count < length) {
			if (nodeNames[count].equals(node.parent.name))
				break;
			names[count] = nodeNames[count++];
		}

		if (count < length - 1)
			System.arraycopy(nodeNames, count + 1, names, count, length - count
					- 1);

		p.pathItem.setItems(names);
		p.pathItem.selectFirst();

		BookmarkOperateForm.previousScreen = FormNavigator.getCurrent();
		FormNavigator.setCurrent(p);
	}

	// 删除书签
	public final void deleteBookmark() {

		// Works on the short list's selected row; indices at or past size() - 1 are ignored, so
		// the final entry, where refreshList appends the main screen's extra item, is not deleted
		// here.
		final int selectedIndex = bookmarkList.selectedIndex;
		if (selectedIndex < 0 || selectedIndex >= bookmarkList.size() - 1)
			return;

		Object obj = bookmarkList.selectedItem.getAttribute("model");
		if (obj instanceof TreeNode) {
			TreeNode treeNode = (TreeNode) obj;

			// 从父节点移除（位置需要重新计算）
			if (treeNode.parent != null)
				treeNode.parent.removeChild(treeNode);


			// The model change is saved before both views are rebuilt from it.
			saveBookmarks();

			refreshList();

			bookmarkTree.removeAll();
			refreshTree();

			// Reselects the same row, or the last row if the list got shorter.
			if (selectedIndex < bookmarkList.size())
				bookmarkList.select(selectedIndex);
			else
				bookmarkList.select(bookmarkList.size() - 1);
		}

		Toast.showMessage("书签已删除");
	}

	// 确认对话框的回调：4删除选中项，5清空全部书签
	public final void handleMenu(int cmd) {

		// Code 4 deletes the node selected in the tree. It is detached from the model before
		// removeBookmark runs, so the empty-folder check there counts only the remaining children.
		if (cmd == 4) {
			final TreeNode removeNode = BookmarkManager.getSelectedBookmark();
			if (removeNode.parent != null)
				removeNode.parent.removeChild(removeNode);

			saveBookmarks();

			removeBookmark(removeNode);
			// isDir set means a bookmark was deleted; otherwise the folder message is shown.
			if (removeNode.isDir)
				Toast.showMessage("书签已删除");
			else
				Toast.showMessage("删除目录成功");

		} else if (cmd == 5) {
			// 打开数据库
			if (!BookmarkManager.recordStoreOpen)
				openRecordStore();

			// Code 5 empties the root, saves that empty tree, and then clears both views.
			TreeNode rootNode = BookmarkManager.rootBookmark;
			if (rootNode.children != null)
				rootNode.children.removeAllElements();

			saveBookmarks();

			bookmarkTree.removeAll();
			bookmarkList.removeAll();

		}
	}

	// 将书签加入其父目录，先移除同名的项
	public final void placeBookmark(TreeNode node, boolean forceRemove) {

		// Adds a node to its parent after removing one sibling that matches its name and kind, so
		// placing an edited entry replaces the old one instead of duplicating it.
		if (node.parent != null) {
			TreeNode parent = node.parent;
			String name = node.name;
			boolean isDir = node.isDir;

			TreeNode existing = null;
			if (name != null) {
				int count = parent.childCount();
				for (int i = 0; i < count; i++) {
					TreeNode child = parent.getChild(i);
					// Only the first match is removed: it is detached from the model here, and
					// removeBookmark then drops its row.
					if (child.matches(name, isDir)) {
						parent.removeChild(child);
						existing = child;
						break;
					}
				}
			}
			if (existing != null)
				removeBookmark(existing);

			// The node is attached in the model before its row is built, as addBookmark expects.
			node.parent.addChild(node);
			addBookmark(node, BookmarkOperateForm.moveMode);

			saveBookmarks();
			bookmarkTree.update(false);
			refreshList();

			Toast.showMessage("书签已加入");

		}

		// The previous screen is restored even when the node has no parent and nothing was added.
		FormNavigator.setCurrent(BookmarkOperateForm.previousScreen);
	}

	// 移动至
	public final void moveBookmarkTo(TreeNode node, final TreeNode targetNode) {

		// The old node leaves both the model and the view first; targetNode carries the new values
		// and parent, and placeBookmark puts it in.
		if (node.parent != null) {
			node.parent.removeChild(node);
			removeBookmark(node);
		}

		placeBookmark(targetNode, false);

		Toast.showMessage("移动成功");
	}

	// 编辑了后
	public final void editBookmark(TreeNode node, final TreeNode targetNode) {

		// An edit is carried out as a move of the old node to the edited copy, followed by one
		// more message.
		moveBookmarkTo(node, targetNode);

		Toast.showMessage("编辑书签成功");
	}

	/**
	 * Removes the row of a node its caller has already detached from the parent's child list;
	 * node.parent and node.index must still describe its old place.
	 */
	public final void removeBookmark(TreeNode node) {

		if (node.parent == null)
			return;


		// Root-level nodes are rows of the tree; bookmarks in a folder are rows of the child list
		// of the folder row at parent.index.
		if (node.parent == rootBookmark)
			bookmarkTree.removeAt(node.index);
		else {
			FolderNode folder = (FolderNode) bookmarkTree
					.itemAt(node.parent.index);

			// Read after the caller detached the node, so 0 means the folder has just become
			// empty.
			int childCount = node.parent.childCount();
			folder.childList.removeAt(node.index);
			// 目录已空时先取消选中，再重新选中该目录
			if (childCount == 0) {
				bookmarkTree.select(-1);
				bookmarkTree.select(node.parent.index);
			}
		}

		bookmarkTree.update(false);
		refreshList();
	}
}
