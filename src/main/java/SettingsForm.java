/*
 * Lets the user switch between two display modes and keeps the choice as a single int record in
 * record store "m". loadSettings copies that record into both Utils.currentMode and
 * Utils.savedNightMode. While the form is shown, key events copy the highlighted index into
 * currentMode and repaint. Save writes currentMode to the store, and back reverts currentMode to
 * savedNightMode. Both commands then return to previousScreen, which setPreviousScreen supplies.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Picks between normal and night mode. The item index equals Utils.currentMode. Key handling
 * previews a choice live, save persists it, and back restores savedNightMode.
 */
public final class SettingsForm extends Dialog implements ActionListener2 {

    private Command2 saveCommand = new Command2("保存", 1, 1);

    private Command2 backCommand = new Command2("返回", 3, 1);

    public Navigator previousScreen;

    public SettingsForm(String title, Attributes attributes) {
        super(title, 3, attributes);
        addCommand(saveCommand);
        addCommand(backCommand);
        setActionListener(this);
    }

    public final void onAction(Command2 command, Viewable item) {
        if (command == saveCommand) {
            Utils.mainScreen.refresh(10);
            // savedNightMode is updated before the write is tried, so even after a failed save the
            // back command would no longer revert to the old mode.
            Utils.savedNightMode = Utils.currentMode;
            boolean saved = false;
            RecordStore recordstore = null;
            ByteArrayOutputStream bytearrayoutputstream = null;
            DataOutputStream dataoutputstream = null;
            try {
                recordstore = RecordStore.openRecordStore("m", true);
                bytearrayoutputstream = new ByteArrayOutputStream();
                dataoutputstream = new DataOutputStream(
                        bytearrayoutputstream);
                dataoutputstream.writeInt(Utils.currentMode);
                byte record[] = bytearrayoutputstream.toByteArray();
                // The store holds one record. It is added when the store is empty and overwritten
                // as id 1 otherwise, which relies on the first record added to a record store
                // receiving id 1.
                if (recordstore.getNumRecords() != 0)
                    recordstore.setRecord(1, record, 0, record.length);
                else
                    recordstore.addRecord(record, 0, record.length);
                saved = true;
            } catch (Exception e) {
            } finally {
                // The streams and the store are closed in finally whether the write succeeded or
                // threw.
                Utils.closeOutput(dataoutputstream);
                Utils.closeOutput(bytearrayoutputstream);
                Utils.closeQuietly(recordstore);
            }
            // saved stays false if any step threw, so the toast reports failure; settings are
            // still applied and navigation still returns.
            Toast.showMessage(saved ? "设置已保存" : "保存失败");
            Utils.applySettings();
            FormNavigator.setCurrent(previousScreen);
            return ;
        }
        if (command == backCommand) {
            // Discards any live preview made by the key handlers by restoring the last saved mode
            // before the main screen refreshes.
            Utils.currentMode = Utils.savedNightMode;
            Utils.mainScreen.refresh(10);
            FormNavigator.setCurrent(previousScreen);
            return ;
        }
    }

    public static void loadSettings() {
        RecordStore recordstore = null;
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        try {
            recordstore = RecordStore.openRecordStore("m", true);
            // An empty store leaves both mode fields as they were; returning here still runs the
            // finally block that closes the store.
            if (recordstore.getNumRecords() == 0)
                return;
            byte record[] = recordstore.getRecord(1);
            bytearrayinputstream = new ByteArrayInputStream(record);
            datainputstream = new DataInputStream(bytearrayinputstream);
            // Both fields get the same stored value, so no unsaved change is pending. A record too
            // short to hold an int makes readInt throw; the catch ignores it and leaves the modes
            // unchanged.
            Utils.savedNightMode = Utils.currentMode = datainputstream.readInt();
        } catch (Exception _ex) {
        } finally {
        Utils.closeInput(datainputstream);
        Utils.closeInput(bytearrayinputstream);
        Utils.closeQuietly(recordstore);
        }
    }

    public final void setPreviousScreen(Navigator screen) {
        previousScreen = screen;
    }

    /**
     * Item order has to match mode numbers: index 0 is normal mode and index 1 is night mode. The
     * current mode is preselected.
     */
    public final void populateMenu() {
        append("正常模式", null, Utils.resources[192]);
        append("夜间模式", null, Utils.resources[192]);
        setSelectedIndex(Utils.currentMode, true);
    }

    protected final boolean onKeyDown(int i, int j) {
        return super.onKeyDown(i, j);
    }

    /**
     * The highlighted index is read before super.onKeyPressed handles this key. When it differs
     * from currentMode, the mode is previewed by refreshing the main screen and recolouring and
     * redrawing this form.
     */
    protected final boolean onKeyPressed(int i, int j) {
        int selected;
        if ((selected = getSelectedIndex()) != Utils.currentMode) {
            Utils.currentMode = selected;
            Utils.mainScreen.refresh(10);
            updateColors();
            redraw();
        }
        return super.onKeyPressed(i, j);
    }

    /**
     * Repeats the same preview for held keys, so scrolling by holding a key also switches modes
     * live.
     */
    protected final boolean onKeyRepeated(int i, int j) {
        int selected;
        if ((selected = getSelectedIndex()) != Utils.currentMode) {
            Utils.currentMode = selected;
            Utils.mainScreen.refresh(10);
            updateColors();
            redraw();
        }
        return super.onKeyRepeated(i, j);
    }

}
