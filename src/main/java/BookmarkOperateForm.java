/*
 * Builds a single form for five bookmark operations, chosen by the number passed to setOperation:
 * adding a bookmark (1), editing one (2), renaming the selected node (3), creating a folder under
 * the root (4) and moving the selected node (5). setOperation lays out the fields and attaches the
 * save command for that operation. onAction tells the operations apart by which command object
 * fired, checks the fields, changes the TreeNode tree through BookmarkManager and saves it. Any
 * command other than the chooser's choice command that passes its checks, including cancel, ends
 * by showing the static previousScreen, so the caller must set that screen before showing the
 * form.
 */
import java.util.Vector;

import javax.microedition.lcdui.TextField;

public final class BookmarkOperateForm extends MainMenu
        implements ActionListener2 {

    UrlInputField pathItem;
    public TextInputItem titleField;
    public TextInputItem urlField;
    public TextInputItem nameField;
    private Command2 cancelCommand;
    TextBlock headerLabel;
    private Command2 saveCommand;
    private Command2 createDirCommand;
    private Command2 saveEditCommand;
    private Command2 renameCommand;
    private Command2 moveCommand;
    /**
     * Starts at -1 and is set by setOperation; addBaseItems and removeItems use it to pick which
     * save command to attach or detach.
     */
    private int operation;
    /**
     * Static, so it is shared by every instance; onAction returns here when it finishes.
     */
    public static Navigator previousScreen;
    /**
     * Pushed after the new node when a duplicate title is found in the add path; nothing in this
     * class sets it to true.
     */
    public boolean overwrite;
    /**
     * Static mode passed to addBookmark when a node changes parent; each new form resets it to 1.
     */
    public static byte moveMode = 1;
    /** False for a new bookmark (BookmarkManager.showAddBookmark), true while one is edited. */
    public boolean editMode;

    /**
     * Shows path, a folder name, as the chosen folder of the folder chooser; the save commands
     * read it back from there.
     */
    public final void updatePath(String path) {
        if (path != null) {
            pathItem.selectByText(path);
        }
    }

    public BookmarkOperateForm(String title, Attributes attr) {
        super(null, attr, (byte) 0);
        new Vector();
        pathItem = new UrlInputField("", "", 255, 0,
                ";", Utils.texts[221]);
        titleField = new TextInputItem("", "", 255, 0,
                Utils.texts[223]);
        urlField = new TextInputItem("", "", 255, 4,
                Utils.texts[223]);
        nameField = new TextInputItem("", "", 255, 0,
                Utils.texts[223]);
        // The five save commands share one label but are separate objects, because onAction uses
        // object identity to decide which operation to run.
        cancelCommand = new Command2("\u53D6\u6D88", 2, 1);
        saveCommand = new Command2("\u4FDD\u5B58", 8, 1);
        createDirCommand = new Command2("\u4FDD\u5B58", 8, 1);
        saveEditCommand = new Command2("\u4FDD\u5B58", 8, 1);
        renameCommand = new Command2("\u4FDD\u5B58", 8, 1);
        moveCommand = new Command2("\u4FDD\u5B58", 8, 1);
        operation = -1;
        overwrite = false;
        headerLabel = new TextBlock(null, title, 0,
                Utils.texts[214]);
        mainList.add(headerLabel);
        // Resets the shared static value, so a change made for an earlier form does not carry over
        // to the next one.
        moveMode = (byte) 1;
    }

    /**
     * Keeps the field editable with its input mode shown, unlike a new bookmark's URL field.
     */
    private static void enableInput(TextInputItem field) {
        // Clears only the UNEDITABLE bit and keeps the other flags; for urlField, built with 4
        // (TextField.URL), the URL constraint survives.
        field.setConstraints(field.getConstraints() & ~TextField.UNEDITABLE);
        field.setModeIndicatorVisible(true);
    }

    public final String toString() {
        return new StringBuffer().append(super.toString()).append(
                "BookmarkOperateForm").toString();
    }

    /**
     * The branches mirror removeItems, so adding and then removing leaves no command behind; with
     * operation 3 or -1 only cancel is attached.
     */
    public final void addBaseItems() {
        if (1 == operation) {
            addCommand(saveCommand);
        } else if (4 == operation) {
            addCommand(createDirCommand);
        } else if (2 == operation) {
            addCommand(saveEditCommand);
        } else if (5 == operation) {
            addCommand(moveCommand);
        }
        addCommand(cancelCommand);
    }

    public final void removeItems() {
        if (1 == operation) {
            removeCommand(saveCommand);
        } else if (4 == operation) {
            removeCommand(createDirCommand);
        } else if (2 == operation) {
            removeCommand(saveEditCommand);
        } else if (5 == operation) {
            removeCommand(moveCommand);
        }
        removeCommand(cancelCommand);
    }

    /**
     * Sets pathItem up as an uneditable choice that reports to this form. setConstraints replaces
     * every flag with UNEDITABLE alone, so the user can only pick a folder and cannot type one.
     */
    private void clearTabItems() {
        pathItem.getTextItem().textShown = true;
        pathItem.actionListener = this;
        pathItem.getTextItem().setWidth(120);
        pathItem.setDisplayMode("choice");
        pathItem.setCommandHandler(this);
        pathItem.fadeEnabled = true;
        pathItem.disableClearKey();
        pathItem.setConstraints(TextField.UNEDITABLE);
    }

    /**
     * Calls initItems before the branch, and operationType selects the layout. isEdit is read only
     * for operation 1: true leaves the URL editable, and false locks it with its mode indicator
     * hidden.
     */
    public final void setOperation(int operationType, boolean isEdit) {
        operation = operationType;
        initItems();
        if (1 == operationType)         // add bookmark
        {
            addCommand(cancelCommand);
            addCommand(saveCommand);
            setCommandListener(this);

            addLabeledItem("\u4E66\u7B7E\uFF1A",
                    Utils.texts[181]);
            add(titleField);
            titleField.setSystemMode();
            addLabeledItem("\u7F51\u5740\uFF1A",
                    Utils.texts[181]);
            add(urlField);
            if (isEdit) {
                enableInput(urlField);
            } else {
                // Sets the UNEDITABLE bit without touching the URL constraint, which is the
                // reverse of enableInput.
                urlField.setConstraints(urlField.getConstraints() | TextField.UNEDITABLE);
                urlField.setModeIndicatorVisible(false);
            }
            addLabeledItem("\u76EE\u5F55\uFF1A",
                    Utils.texts[181]);
            clearTabItems();
            add(pathItem);
        } else if (4 == operationType) {
            addLabeledItem("\u540D\u79F0\uFF1A",
                    Utils.texts[181]);
            add(nameField);
            nameField.setSystemMode();
            addCommand(cancelCommand);
            addCommand(createDirCommand);
            setCommandListener(this);
        } else if (2 == operationType) {
            addLabel("\u4E66\u7B7E\uFF1A");
            add(titleField);
            titleField.setSystemMode();

            addLabel("\u7F51\u5740\uFF1A");
            add(urlField);

            addLabel("\u76EE\u5F55\uFF1A");
            add(pathItem);
            clearTabItems();

            addCommand(cancelCommand);
            addCommand(saveEditCommand);
            setCommandListener(this);
        } else if (3 == operationType) {
            addLabel("\u540D\u79F0\uFF1A");
            add(nameField);
            nameField.setSystemMode();
            addCommand(cancelCommand);
            addCommand(renameCommand);
            setCommandListener(this);
        } else if (5 == operationType) {
            add(pathItem);
            clearTabItems();
            addCommand(cancelCommand);
            addCommand(moveCommand);
            setCommandListener(this);
        }
    }

    /**
     * Always passes true, so the add layout opened this way keeps its URL field editable.
     */
    public final void selectOperation(int type) {
        setOperation(type, true);
    }

    public final void onAction(Command2 cmd, Viewable dis) {
        if (cmd == saveCommand) {
            String inputText;
            // A null title returns without an alert and without leaving the form.
            if ((inputText = this.titleField.getText()) == null) {
                return;
            }

            String trimmed = inputText.trim();
            String urlText = this.urlField.getText();
            if (trimmed.length() == 0 || urlText == null || urlText.trim().length() == 0) {
                Utils.showAlert("\u63D0\u793A", "\u4E66\u7B7E\u540D\u6216url\u5730\u5740\u4E0D\u80FD\u4E3A\u7A7A", 1, false);
                return;
            }

            if (!urlText.startsWith("http://") && !urlText.startsWith("https://")) {
                urlText = new StringBuffer().append("http://").append(urlText).toString();
            }

            // The folder is found by the name shown in the chooser, so folder names must be unique
            // for the right parent to be found.
            TreeNode parentNode = BookmarkManager.getInstance().findBookmarkByName(this.pathItem.getCurrentText());
            TreeNode newNode = TreeNode.create(trimmed, urlText, parentNode, System.currentTimeMillis());
            // A duplicate is checked before the node is added. The new node is pushed first and
            // the overwrite flag second, so the flag ends up on top of the pendingActions stack.
            // The early return leaves this form on screen while the confirmation alert is open.
            boolean exists = parentNode.findDescendant(trimmed, true);
            if (exists) {
                Utils.pendingActions.push(newNode);
                Utils.pendingActions.push(new Boolean(this.overwrite));
                Utils.showAlert("\u63D0\u793A", "\u540C\u540D\u4E66\u7B7E\u5DF2\u7ECF\u5B58\u5728\uFF0C\u662F\u5426\u8986\u76D6\uFF1F", 16, true);
                return;
            }

            // The node is attached to its parent and the tree is saved before addBookmark is
            // called.
            parentNode.addChild(newNode);
            BookmarkManager.getInstance().saveBookmarks();
            BookmarkManager.getInstance().addBookmark(newNode, (byte) 1);
            Toast.showMessage("\u4E66\u7B7E\u5DF2\u52A0\u5165");
        } else if (cmd == createDirCommand) {
            String inputText;
            if ((inputText = this.nameField.getText()) == null) {
                return;
            }

            String dirName = inputText.trim();
            if (dirName.length() == 0) {
                Utils.showAlert("\u63D0\u793A", "\u76EE\u5F55\u540D\u4E0D\u80FD\u4E3A\u7A7A", 1, false);
                return;
            }

            TreeNode rootNode = BookmarkManager.rootBookmark;
            // New folders always go directly under rootBookmark, whatever the chooser shows.
            TreeNode newDir = TreeNode.create(dirName, rootNode, System.currentTimeMillis());
            // This uses the false flag of findDescendant, unlike the bookmark checks, which pass
            // true.
            boolean exists = rootNode.findDescendant(dirName, false);
            if (exists) {
                Utils.showAlert("\u63D0\u793A", "\u540C\u540D\u76EE\u5F55\u5DF2\u7ECF\u5B58\u5728\uFF0C\u8BF7\u91CD\u65B0\u8F93\u5165\uFF01", 1, false);
                return;
            }

            rootNode.addChild(newDir);
            BookmarkManager.getInstance().saveBookmarks();
            BookmarkManager.getInstance().addBookmark(newDir, (byte) 1);
            Toast.showMessage(
                    "\u65B0\u5EFA\u76EE\u5F55\u6210\u529F");
        } else if (cmd == saveEditCommand) {
            String inputText;
            if ((inputText = this.titleField.getText()) == null) {
                return;
            }

            String trimmed = inputText.trim();
            if (trimmed.length() == 0
                    || this.urlField.getText() == null
                    || this.urlField.getText().trim().length() == 0) {
                Utils.showAlert("\u63D0\u793A", "\u4E66\u7B7E\u540D\u6216url\u5730\u5740\u4E0D\u80FD\u4E3A\u7A7A", 1, false);
                return;
            }

            String urlSource;
            String urlText;
            // This repeats the earlier check, but it also yields the trimmed URL, which is the
            // form stored by the edit path.
            if ((urlSource = this.urlField.getText()) == null || (urlText = urlSource.trim()).length() == 0) {
                return;
            }

            if (!urlText.startsWith("http://") && !urlText.startsWith("https://")) {
                urlText = new StringBuffer().append("http://").append(urlText).toString();
            }

            TreeNode currentNode = BookmarkManager.getInstance().getSelectedBookmark();
            String editPath = this.pathItem.getCurrentText();
            // Takes the move branch when the chooser shows a folder name other than the current
            // parent's name. For example, a bookmark under "A" with the chooser set to "B" moves
            // to "B".
            if (!currentNode.parent.name.equals(editPath)) {
                TreeNode newParent = BookmarkManager.getInstance().findBookmarkByName(editPath);
                boolean exists = newParent.findDescendant(trimmed, true);
                if (exists) {
                    // Pushes the edited node first and a copy carrying the new values second, so
                    // the alert's answer can reach both; nothing is changed until then.
                    TreeNode tempNode = TreeNode.create(trimmed, urlText, newParent, System.currentTimeMillis());
                    Utils.pendingActions.push(currentNode);
                    Utils.pendingActions.push(tempNode);
                    Utils.showAlert("\u63D0\u793A", "\u540C\u540D\u4E66\u7B7E\u5DF2\u7ECF\u5B58\u5728\uFF0C\u662F\u5426\u8986\u76D6\uFF1F", 18, true);
                    return;
                }

                currentNode.name = trimmed;
                currentNode.path = urlText;
                // The node must be detached while parent still points at the old folder, so this
                // line and removeBookmark have to run before parent is reassigned.
                currentNode.parent.removeChild(currentNode);
                BookmarkManager.getInstance().removeBookmark(currentNode);
                currentNode.parent = newParent;
                newParent.addChild(currentNode);
                BookmarkManager.getInstance().addBookmark(currentNode, moveMode);
            } else {
                // The duplicate check is skipped when the title is unchanged, so a node does not
                // collide with itself when only its URL is edited.
                if (!trimmed.equals(currentNode.name)) {
                    boolean nameExists = currentNode.parent.findDescendant(trimmed, true);
                    if (nameExists) {
                        Utils.showAlert(
                                "\u63D0\u793A",
                                "\u540C\u540D\u4E66\u7B7E\u5DF2\u7ECF\u5B58\u5728\uFF0C\u8BF7\u91CD\u65B0\u8F93\u5165\uFF01",
                                1, false);
                        return;
                    }
                }

                currentNode.name = trimmed;
                currentNode.path = urlText;
                BookmarkManager.getInstance().renameItem(currentNode);
            }

            BookmarkManager.getInstance().saveBookmarks();
            Toast.showMessage(
                    "\u7F16\u8F91\u4E66\u7B7E\u6210\u529F");
        } else if (cmd == renameCommand) {
            String inputText;
            if ((inputText = this.nameField.getText()) == null) {
                return;
            }

            String trimmed = inputText.trim();
            if (trimmed.length() == 0) {
                Utils.showAlert("\u63D0\u793A", "\u76EE\u5F55\u540D\u4E0D\u80FD\u4E3A\u7A7A", 1, false);
                return;
            }

            TreeNode selectedNode = BookmarkManager.getInstance().getSelectedBookmark();
            TreeNode rootNode = BookmarkManager.rootBookmark;
            // As in the edit path, keeping the same name skips the search. The search runs over
            // the whole tree from the root, not only among siblings.
            if (!trimmed.equals(selectedNode.name)) {
                boolean exists = rootNode.findDescendant(trimmed, false);
                if (exists) {
                    Utils.showAlert("\u63D0\u793A", "\u540C\u540D\u76EE\u5F55\u5DF2\u7ECF\u5B58\u5728\uFF0C\u8BF7\u91CD\u65B0\u8F93\u5165\uFF01", 1, false);
                    return;
                }
            }

            selectedNode.name = trimmed;
            BookmarkManager.getInstance().renameItem(selectedNode);
            // Only this branch reports a failure; the other branches show their success message
            // whatever saveBookmarks returns.
            if (BookmarkManager.getInstance().saveBookmarks()) {
                Toast.showMessage("\u7F16\u8F91\u76EE\u5F55\u6210\u529F");
            } else {
                Toast.showMessage(
                        "\u7F16\u8F91\u76EE\u5F55\u5931\u8D25");
            }
        } else if (cmd == moveCommand) {
            TreeNode node = BookmarkManager.getInstance().getSelectedBookmark();
            TreeNode matchedNode = BookmarkManager.getInstance().findBookmarkByName(this.pathItem.getCurrentText());
            // When the target is the current parent, the duplicate check is skipped; the node is
            // then removed and added back to the same folder.
            boolean exists = matchedNode != node.parent && matchedNode.findDescendant(node.name, true);
            if (exists) {
                // The copy takes node.size as its fourth argument, where the other branches pass
                // the current time.
                TreeNode tempNode = TreeNode.create(node.name, node.path, matchedNode, node.size);
                Utils.pendingActions.push(node);
                Utils.pendingActions.push(tempNode);
                Utils.showAlert("\u63D0\u793A", "\u540C\u540D\u4E66\u7B7E\u5DF2\u7ECF\u5B58\u5728\uFF0C\u662F\u5426\u8986\u76D6\uFF1F", 17, true);
                return;
            }

            node.parent.removeChild(node);
            BookmarkManager.getInstance().removeBookmark(node);
            node.parent = matchedNode;
            matchedNode.addChild(node);
            BookmarkManager.getInstance().addBookmark(node, moveMode);
            BookmarkManager.getInstance().saveBookmarks();
            Toast.showMessage("\u79FB\u52A8\u6210\u529F");
        }

        // For the chooser's own command, this forwards a key press and release to pathItem and
        // keeps the form on screen. Every other command, including cancel, which has no branch
        // above, returns to previousScreen.
        if (cmd == UrlInputField.choiceCommand) {
            this.pathItem.handleKeyPress(-5, 8);
            this.pathItem.handleKeyRelease(-5, 8);
        } else {
            FormNavigator.setCurrent(previousScreen);
        }
    }
}
