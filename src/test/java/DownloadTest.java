/*
 * Drives downloads end to end against the local proxy, checking the files that land under the file
 * root's c folder. Opening a file URL brings up the save form, and firing its confirm command with
 * /c/ chosen starts the task. The test then waits on DownloadManager's active and finished lists.
 * An observer records task states. A restart is simulated by resetting the manager's static state
 * and reloading its stored tasks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Downloads of the stand-in site's file.bin (700 KiB, data[i] = (byte) (i * 31 + i / 251), served with Range) through
 * SaveImageScreen, DownloadManager and DownloadThread into the JSR-75 root c/.
 */
public class DownloadTest {
    /**
     * Filled in start with the same formula as the served file, so a finished download must match
     * it byte for byte: 700 × 1024 = 716800 bytes.
     */
    private static final byte[] DATA = new byte[700 * 1024];
    private static String site;

    @BeforeClass
    public static void start() {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 31 + i / 251);
        }
        EmulatorHarness.startMainFrame();
        // Dropping "index.html" leaves the site's base URL, to which names such as file.bin are
        // appended.
        site = EmulatorHarness.proxy().siteUrl().replace("index.html", "");
    }

    @Test
    public void downloadsTheLinkedFileAndAsksBeforeDownloadingItAgain() throws Exception {
        Object before = EmulatorHarness.screen();
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, site + "file.bin"));
        // Comparing with the earlier screen skips a save form already showing, so only one opened
        // by this request counts.
        EmulatorHarness.waitUntil("the save form", () -> EmulatorHarness.screen() instanceof SaveImageScreen
                && EmulatorHarness.screen() != before);
        SaveImageScreen save = (SaveImageScreen) EmulatorHarness.screen();
        PageToolsTest.chooseC(save); // 选择 on the directory, open the root c/, then 选定本目录(/c/)
        assertEquals("/c/", save.directoryItem.getText());
        StringBuffer told = new StringBuffer(); // the states of file.bin an observer is told, each once, in order
        DownloadObserver observer = new DownloadObserver() {
            // List events look the file up by title. When it is absent, an empty TaskInfo with a
            // null title is passed on, and the title check below ignores it.
            public void onEvent(byte type, ItemList2 list) {
                TaskInfo t = task(list, "file.bin");
                onEvent(type, t != null ? t : new TaskInfo(null, null, null));
            }

            public void onEvent(byte type, TaskInfo t) {
                // A state is appended only when it differs from the last digit appended, so
                // repeats collapse: events 2, 2, 5 give "25". The char comparison works for states
                // 0 to 9.
                if ("file.bin".equals(t.title) && (told.length() == 0 || told.charAt(told.length() - 1) != '0' + t.state)) {
                    told.append(t.state);
                }
            }
        };
        DownloadManager.addObserver(observer);
        EmulatorHarness.onEventThread(() -> save.onAction(DownloadManager.confirmRedownloadCommand, save));

        EmulatorHarness.waitUntil("the finished download", () -> task(DownloadManager.finishedTasks, "file.bin") != null);
        TaskInfo task = task(DownloadManager.finishedTasks, "file.bin");
        assertEquals(5, task.state);
        assertEquals(DATA.length, task.bytesLoaded);
        File c = new File(EmulatorHarness.fileRoot(), "c");
        assertArrayEquals(DATA, Files.readAllBytes(new File(c, "file.bin").toPath()));
        // The download writes name plus .tmp until it is complete, as the resume test relies on,
        // and none may be left.
        assertFalse(new File(c, "file.bin.tmp").exists());
        // The observer can be told after the task reaches finishedTasks, so the test waits for the
        // "5" before unregistering.
        EmulatorHarness.waitUntil("the observer told of the end", () -> told.toString().endsWith("5"));
        DownloadManager.removeObserver(observer);
        // The pattern accepts "25" and "125": the waiting state 1 is optional.
        assertTrue("waiting, running, done: " + told, told.toString().matches("1?25"));

        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, site + "file.bin"));
        // The finished task is still listed, so opening the same URL asks before downloading
        // again.
        EmulatorHarness.waitUntil("the question", () -> "该下载任务已存在，重新下载？".equals(dialogText()));
    }

    @Test
    public void aStoppedDownloadSurvivesARestartAndResumesWhereItStopped() throws Exception {
        // 300 KiB of it were written (as zeros here, so that a fresh start would show) before it was paused
        File tmp = new File(new File(EmulatorHarness.fileRoot(), "c"), "resumed.bin.tmp");
        Files.write(tmp.toPath(), new byte[307200]);
        TaskInfo stopped = new TaskInfo(site + "file.bin", "resumed.bin", "/c/");
        stopped.paused = true;
        // startTime serves as the resume offset: the expected file below keeps exactly the first
        // 307200 zero bytes (300 × 1024).
        stopped.bytesLoaded = DATA.length;
        stopped.startTime = 307200;
        stopped.state = 3;
        // missing.bin is not on the server, so resuming it must end in the 404 error checked at
        // the end.
        TaskInfo missing = new TaskInfo(site + "missing.bin", "missing.bin", "/c/");
        missing.state = 3;
        assertTrue(DownloadManager.addTask(stopped) && DownloadManager.addTask(missing));

        // Simulates a restart. The test stops the manager, clears its private initialized flag by
        // reflection and empties both lists, so that loadTasks rebuilds them from storage.
        DownloadManager.stop();
        Field initialized = DownloadManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        DownloadManager.activeTasks.clear();
        DownloadManager.finishedTasks.clear();
        DownloadManager.loadTasks();

        TaskInfo resumed = task(DownloadManager.activeTasks, "resumed.bin");
        assertEquals(3, resumed.state);
        assertEquals(307200, resumed.startTime);
        DownloadManager.resumeTask(resumed);
        DownloadManager.resumeTask(task(DownloadManager.activeTasks, "missing.bin"));
        EmulatorHarness.waitUntil("the resumed download", () -> resumed.state == 5);
        // The expected file has zeros where the tmp file already had bytes, then the real data
        // from 307200 on. A download restarted from zero would overwrite the zeros.
        byte[] expected = DATA.clone();
        Arrays.fill(expected, 0, 307200, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(new File(tmp.getParentFile(), "resumed.bin").toPath()));

        TaskInfo failed = task(DownloadManager.activeTasks, "missing.bin");
        // State -2 is the error state: payload carries the server's 404 text, and statusText
        // reports it as a network error.
        EmulatorHarness.waitUntil("the missing file's error", () -> failed.state == -2);
        assertEquals("[404] 目标文件不存在", failed.payload);
        assertEquals("网络异常", DownloadManager.statusText(failed.state));
    }

    @Test
    public void refusesIllegalNamesAndExistingFiles() throws Exception {
        Files.write(new File(new File(EmulatorHarness.fileRoot(), "c"), "exists.bin").toPath(), new byte[1]);
        Object before = EmulatorHarness.screen();
        EmulatorHarness.onEventThread(() -> DownloadManager.startDownload(site + "exists.bin", null, 1));
        EmulatorHarness.waitUntil("the save form", () -> EmulatorHarness.screen() instanceof SaveImageScreen
                && EmulatorHarness.screen() != before);
        SaveImageScreen save = (SaveImageScreen) EmulatorHarness.screen();
        Field nameField = SaveImageScreen.class.getDeclaredField("fileNameField");
        nameField.setAccessible(true);
        TextInputItem name = (TextInputItem) nameField.get(save);
        EmulatorHarness.onEventThread(() -> {
            // Setting directoryState and the directory text directly replaces choosing /c/ through
            // the directory screens.
            save.directoryState = 1;
            save.directoryItem.setText("/c/");
            name.setText2("a?.bin");
            save.onAction(DownloadManager.confirmRedownloadCommand, save);
        });
        // dialogText gives null when no text block shows, and the resulting NullPointerException
        // counts as not yet in waitUntil.
        EmulatorHarness.waitUntil("the refusal", () -> dialogText().startsWith("文件名不能包含("));

        // Counting the tasks first lets the test prove that refusing an existing file adds no
        // task.
        int tasks = DownloadManager.activeTasks.size + DownloadManager.finishedTasks.size;
        EmulatorHarness.onEventThread(() -> {
            name.setText2("exists.bin");
            save.onAction(DownloadManager.confirmRedownloadCommand, save);
        });
        EmulatorHarness.waitUntil("the refusal", () -> "文件(/c/exists.bin)已经存在!".equals(dialogText()));
        assertEquals(tasks, DownloadManager.activeTasks.size + DownloadManager.finishedTasks.size);
    }

    @Test
    public void theListsMenuOffersWhatActsOnTheRowTheKeysSelected() {
        TaskInfo paused = new TaskInfo(site + "file.bin", "menu.bin", "/c/");
        paused.paused = true;
        paused.state = 3;
        assertTrue(DownloadManager.addTask(paused));
        EmulatorHarness.onEventThread(() -> Utils.app.onAction(MainMenu.downloadManagerItem, Utils.app));
        EmulatorHarness.waitUntil("the list", () -> Utils.app.currentPanel instanceof DownloadManagerPanel);
        DownloadManagerPanel panel = (DownloadManagerPanel) Utils.app.currentPanel;
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.RIGHT);
        // At most five DOWN presses are made while looking for the paused row, so a missing row
        // fails at the menu check instead of looping forever.
        for (int i = 0; i < 5 && panel.selectedTask() != paused; i++) {
            EmulatorHarness.press(EmulatorHarness.DOWN);
        }
        // The left soft key opens the menu of the selected row, and its labels are then read on
        // the event thread.
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
        String shown = EmulatorHarness.onEventThread(() -> {
            StringBuffer b = new StringBuffer();
            ItemList menu = panel.getSoftKeys().getMenuList();
            for (int i = 0; i < menu.size(); i++) {
                b.append(((SubMenuItem) menu.itemAt(i)).entry.getLabel()).append(' ');
            }
            return b.toString();
        });
        assertEquals("继续 删除任务 下载设置 详细信息 全部删除 ", shown);
        EmulatorHarness.press(EmulatorHarness.FIRE); // 继续, the first entry
        EmulatorHarness.waitUntil("the resumed download", () -> paused.state == 5);
    }

    /** The message of the dialog shown (DownloadManager.showConfirmDialog, Utils.showAlert): its second item. */
    private static String dialogText() {
        // Returns "" when the current screen is not a BaseForm, and null when its second item is
        // not a TextBlock.
        return EmulatorHarness.onEventThread(() -> FormNavigator.getCurrent() instanceof BaseForm
                ? textOf(((BaseForm) FormNavigator.getCurrent()).getContent().itemAt(1)) : "");
    }

    private static String textOf(Component item) {
        return item instanceof TextBlock ? ((TextBlock) item).getText() : null;
    }

    /**
     * Holds DownloadManager.listLock while scanning, since the lists are read while downloads run.
     * Returns the first task with the title, or null.
     */
    private static TaskInfo task(ItemList2 tasks, String title) {
        synchronized (DownloadManager.listLock) {
            for (int i = 0; i < tasks.size; i++) {
                if (title.equals(((TaskInfo) tasks.get(i)).title)) {
                    return (TaskInfo) tasks.get(i);
                }
            }
        }
        return null;
    }
}
