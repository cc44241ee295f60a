/*
 * Edits a text value inside a page using keypad multi-tap, full-keyboard and arrow-key input, and
 * hands off to a full-screen InputBox or a shared symbol dialog when needed. Key presses go
 * through handleKeyPress to handleClearKey or handleCharKey, which change the string through
 * insertChar and setText2. A multi-tap character stays pending in the text until toggleBlink
 * commits it after a second without keys, or until another key commits it first. layout splits the
 * value into wrappedLines and places the caret, and paint draws the text, mode label, key hint
 * bar, pending character and caret from those offsets. In password mode the real value lives in
 * secretText while text holds stars, so reads go through getText2, and the commands, symbol dialog
 * and several flags are static and so are shared by every field.
 */
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

// 文本输入编辑器类 处理标签+文本内容组合的输入项 支持各种输入法和输入模式
public class TextInputItem extends TextBlock implements ActionListener, ActionListener2 {

	// 清空命令 用于清除输入框内容
	static Command2 clearCommand = new Command2("清空", Command.ITEM, 35);

	// 删除命令 用于删除光标前的字符
	public static final Command2 deleteCommand = new Command2("删除", Command.ITEM, 34);

	// 切换键盘命令 用于切换全键盘输入
	private static Command2 switchKeyboardCommand = new Command2(
			"Switch keyboard", Command.ITEM, 8);

	// 粘贴命令 用于从剪切板粘贴内容
	private static Command2 pasteCommand = new Command2("\u7c98\u8d34", Command.ITEM, 33);

	// 确定命令 用于确认输入内容
	private static Command2 okCommand = new Command2("确认", Command.ITEM, 1);

	public Command2 newWindowCommand;

	public Command2 mainCommand;

	// 输入框可接受的最大字符数 超过此数量无法输入
	private int maxLength;

	// 输入约束类型 定义输入框的输入限制 如数字 邮箱等
	private int constraints;

	// 无字符标记 表示当前没有待确认的字符 使用竖线符号作为占位符
	protected char noChar = '|';

	// 待确认字符 表示用户按键后尚未完成输入的字符
	protected char pendingChar = '|';

	// 光标可见性标志 控制光标闪烁时是否显示
	protected boolean cursorVisible;

	// 上次光标闪烁时间 用于控制光标闪烁的时间间隔
	private long lastBlinkTime;

	// 原生编辑器的标题
	private String title;

	// 秘密文本备份 密码模式下保存的原始文本内容
	private String secretText;

	// 密码模式标志 如果为true 输入内容将被替换为星号显示
	private boolean passwordMode;

	// 动作监听器 处理输入框的各种交互事件
	private ActionListener listener;

	// 输入模式标识 定义当前使用的输入方式
	// 0=英文小写 1=英文大写 2=数字 3=系统输入法 4=首字母大写
	private int inputMode;

	// 符号选择菜单 用于显示和选择特殊符号
	private static Dialog symbolMenu;

	// 预定义符号列表 提供常用的标点符号和表情符号
	private static String[] symbols = { "&", "@", "/", "\\", "<", ">", "(", ")",
			"{", "}", "[", "]", ".", "+", "-", "*", ":", "_", "\"", "#", "$",
			"%", ":)", ":(", ";)", ":x", ":D", ":P" };

	// 符号命令的优先级
	private static int symbolKeyId = 4;

	// 符号命令 用于打开符号选择菜单
	private static Command2 symbolCommand = new Command2("符号", Command.SCREEN, symbolKeyId);

	// 按键状态标志 表示键盘是否处于按下状态
	private boolean keyPressed;

	// 从系统获取的按键编码 用于切换输入模式
	private static int clearKeyCode = Utils.getClearKeyCode();

	// 句首大写标志 表示下一个字符是否需要自动转为大写
	private boolean capitalizeNext;

	// 自动换行后的文本行数组
	private String[] wrappedLines;

	// 当前编辑的文本行内容
	private String currentLine;

	// 当前光标位置 指向输入框文本中的绝对位置
	private int caretPos;

	// 当前光标在行内的位置 指向当前行中的相对位置
	private int caretInLine;

	// 当前行索引 表示当前编辑的是第几行
	private int lineIndex;

	// 前缀宽度 用于居中或右对齐时的光标定位计算
	private int prefixWidth;

	// 光标X坐标偏移 用于精确计算光标显示位置
	private int caretXOffset;

	// 光标Y坐标偏移 用于精确计算光标显示位置
	private int caretYOffset;

	// 待确认字符宽度 用于计算待确认字符显示位置
	private int pendingCharWidth;

	// 上次按下的按键编码 用于处理多次按键的情况
	private int lastKey;

	// 上次按键时间 用于判断多击超时
	private long lastKeyTime;

	// 循环索引 用于多击输入时的字符循环
	private int cycleIndex;

	// 标点符号字符串 常用的标点符号集合
	private static String symbolChars = ".,!?:/()@_-+'\";1";

	// 各数字键对应的字母集合
	private static String abcKeys = "abc2";
	private static String defKeys = "def3";
	private static String ghiKeys = "ghi4";
	private static String jklKeys = "jkl5";
	private static String mnoKeys = "mno6";
	private static String pqrsKeys = "pqrs7";
	private static String tuvKeys = "tuv8";
	private static String wxyzKeys = "wxyz9";
	private static String zeroKey = " 0";
	/**
	 * Character set for the * key, used by handleCharKey and by the hint bar; unlike symbolChars
	 * it has no parentheses.
	 */
	private static String symbolKeys = ".,!?:/@_-+'\";1";
	/**
	 * Characters for the # key; while null, handleCharKey returns false for # and no hint is
	 * shown. The constructor sets it to a single space on platform code 35, and because it is
	 * static that holds for every field made afterwards.
	 */
	private static String hashText = null;

	// 按键映射表 将数字键映射到对应的字母和符号
	private static String[] keyTable = { zeroKey, symbolChars, abcKeys,
			defKeys, ghiKeys, jklKeys, mnoKeys, pqrsKeys, tuvKeys, wxyzKeys };

	// 邮箱专用按键表 为邮箱输入优化的字符映射
	private static final String[] emailKeyTable = { ".-_@!#$%&'*+/=?^`{|}~0",
			".-_@!#$%&'*+/=?^`{|}~1", "abc2", "def3", "ghi4", "jkl5", "mno6",
			"pqrs7", "tuv8", "wxyz9" };

	// 当前激活的按键映射表
	private String[] activeKeyTable;

	// 数字输入模式标志 限制只能输入数字
	private boolean numericOnly;

	// 小数输入允许标志 允许输入小数点
	private boolean decimalAllowed;

	// 邮箱输入模式标志 启用邮箱格式验证
	private boolean emailMode;

	// URL输入模式标志
	private boolean urlMode;

	// 单行高度 固定每行的高度
	private int lineHeight;

	// 模式指示器文本块 显示当前输入模式的文本
	private TextBlock modeLabel;

	/**
	 * Guards the pending-character commit, the long-press deletion in toggleBlink and the key
	 * handling in handleKeyPress, so the blink tick and key events do not interleave their edits
	 * of the text and caret.
	 */
	private Object lock = new Object();

	/**
	 * Counts repeats of key -8 while it is held with the caret past the start (handleDigitKey);
	 * toggleBlink deletes one word at each multiple of 3 and clears everything from 9 on;
	 * handleKeyRelease resets it to zero.
	 */
	private long repeatCount;

	/**
	 * Splits several addresses typed into one email field; isValidChar judges a character only
	 * inside the segment that holds the caret.
	 */
	protected char separator = ';';

	/**
	 * The InputBox built by openNativeEditor; once it exists, setText2 mirrors every new value
	 * into it before any star masking.
	 */
	private InputBox nativeEditor;

	private int charIndex;

	/**
	 * Cleared by disableClearKey; after that, presses with action 8 fail the entry test in
	 * handleKeyPress and are not handled by this field.
	 */
	private boolean clearAllowed;

	/**
	 * When false, readAttributes forces the caret visible and toggleBlink never flips it, so
	 * commitPendingChar invalidates by itself because no blink repaint will come.
	 */
	protected boolean cursorBlink;

	/**
	 * Set by the UNEDITABLE bit and also for NUMERIC and PHONENUMBER fields, so those fields take
	 * no keypad edits here and are edited in the native editor, opened by a pointer release or an
	 * action 8 key release.
	 */
	private boolean readOnly;

	private boolean modeIndicatorVisible;

	/**
	 * Hint item drawn in place of the text when the field is empty and not being edited; its x
	 * offset also moves where the text starts in paint.
	 */
	private ImageField textItem;

	/**
	 * Shared by all fields: while true, printable keys insert their own character instead of
	 * multi-tap. Each constructor resets it from Utils.getDisplayName, handleCharKey turns it on
	 * for a printable non-digit key, and switchKeyboardCommand toggles it.
	 */
	private static boolean keyboardSwitched = false;

	/**
	 * Result of the last handleKeyPress, which handleKeyRelease reuses so the release of a
	 * consumed key is consumed as well.
	 */
	private boolean handled;

	/**
	 * With 2, setText2 turns digits "12345" into "123.45" for the amount format.
	 */
	private int decimalDigits; // 保留小数位数

	/**
	 * Lets paint show the multi-tap hint bar; toggleBlink keeps it true only while the pending
	 * character is under 1000 ms old and Display2.pressCount is nonzero.
	 */
	public static boolean hintVisible = false;

	/**
	 * Characters of the last pressed key; paint draws them in the hint bar and highlights the one
	 * at cycleIndex.
	 */
	private String pressedKeyHint;

	private char currentChar;

	/**
	 * True from a handled press until its release. If another press is handled meanwhile,
	 * handleCharKey picks the last character of the key's set, which for the digit keys is the
	 * digit itself, e.g. '2' from "abc2".
	 */
	private static boolean cycling = false;

	/**
	 * Time of the last press with a positive key code; paint shows the hint bar only within 1000
	 * ms of it.
	 */
	private long lastPressTime;

	/**
	 * Screen shown again when the native editor or the symbol dialog finishes.
	 */
	private Viewable returnScreen;
	/** Width and height of the edit area found by layout. */
	private int maxWidth, maxHeight;
	/** The client property that keeps the text while the field is not focused. */
	private static final String valueKey = "value";

	/**
	 * Value at the moment the native editor opened; onAction compares the editor's string with it
	 * to set textChanged, and confirmCommand puts it back into the field.
	 */
	private static String savedText = null;

	/**
	 * Whether the last native-editor action left a string different from savedText.
	 */
	public static boolean textChanged = false;

	/** The hint item, which also shows the field's icon. */
	public final ImageField getIconItem() {
		return getTextItem();
	}

	/** The hint text shown while the field is empty. */
	public final void setInitialText(String hint) {
		setItemText(hint);
	}

	/** The style of the field. */
	public final void setLabel(Attributes style) {
		setStyle(style);
	}

	/** The text of the field. */
	public final String getValue() {
		return getText2();
	}

	public final ImageField getTextItem() {
		return textItem;
	}

	// 构造函数 创建输入编辑器
	public TextInputItem(String label, String text, int maxLength, int constraints) {
		this(label, text, maxLength, constraints, null);
	}

	// 构造函数 创建输入编辑器
	public TextInputItem(String label, String text, int maxLength, int constraints,
			Attributes attributes) {
		// The text is not passed to the base constructor; it is applied at the end through
		// setText2 so truncation, masking and the caret rules apply to it.
		super(label, null, 3, attributes);
		charIndex = 0;
		clearAllowed = true;
		cursorBlink = true;
		modeIndicatorVisible = true;
		decimalDigits = 2;
		pressedKeyHint = null;
		lastPressTime = 0L;
		// hashText is static, so once this branch runs the # key yields a space in every field.
		if (Utils.getPlatformCode() == 35) {
			zeroKey = "0";
			hashText = " ";
		}
		this.constraints = constraints;
		this.maxLength = maxLength;
		title = "输入";
		if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
			passwordMode = true;
		}
		setConstraints(constraints);
		textItem = new ImageField(null, null);
		textItem.setText("");
		// Every new field resets the shared full-keyboard flag from whether Utils reports a
		// display name.
		keyboardSwitched = Utils.getDisplayName() != null;
		// A longer initial value is cut to maxLength, e.g. "abcdef" with maxLength 4 becomes
		// "abcd".
		if (text != null && text.length() > maxLength) {
			text = text.substring(0, maxLength);
		}
		setText2(text);
	}

	// 获取编辑器文本内容
	public final String getText2() {
		// In password mode text holds only stars, so the real value comes from secretText; a null
		// value is returned as an empty string in both modes.
		if (passwordMode) {
			if (secretText == null) {
				return "";
			}
			return secretText;
		} else {
			if (text == null) {
				return "";
			}
			return text;
		}
	}

	/**
	 * Writes the element id and then the trimmed value; an exception from the stream ends the
	 * write without being reported, so the record can be incomplete.
	 */
	public final void saveValue(DataOutputStream stream) {
		try {
			stream.writeInt(elementId);
			String value;
			if ((value = getText2()) == null) {
				value = "";
			}
			stream.writeUTF(value.trim());
		} catch (Exception e) {
		}
	}

	// 设置编辑器文本内容
	public final void setText2(String str) {
		// While focused, marks the item dirty so it is repainted with the new value.
		if (focused) {
			dirty = true;
		}
		// 金额格式 按保留小数位数重新格式化数字
		if (str != null && str.length() > 0
				&& (this.constraints & TextField.CONSTRAINT_MASK) == 20) {
			// Walks from the end keeping only digits and places '.' after decimalDigits of them.
			// With 2 places, "12345" becomes "123.45" and "1a2" becomes ".12" before padding.
			int originalLength = str.length();
			String cache = str;
			int decimalPlaces = this.decimalDigits;
			StringBuffer buffer = new StringBuffer(cache.length() + 3);
			int digitCount = 0;
			int i = cache.length();
			do {
				if (--i < 0)
					break;
				char c = cache.charAt(i);
				if (c >= '0' && c <= '9') {
					buffer.insert(0, c);
					if (++digitCount == decimalPlaces) {
						buffer.insert(0, '.');
					}
				}
			} while (true);
			decimalPlaces = decimalPlaces + 1;
			// Leading zeros are dropped while more than decimalDigits+1 digits remain, then zeros
			// are padded on until there are that many, with '.' before the last decimalDigits.
			// With 2 places, "0050" becomes "0.50" and "5" becomes "0.05".
			while (digitCount > decimalPlaces && buffer.charAt(0) == '0') {
				buffer.deleteCharAt(0);
				--digitCount;
			}
			while (digitCount < decimalPlaces) {
				buffer.insert(0, '0');
				++digitCount;
				if (digitCount == (decimalPlaces - 1)) {
					buffer.insert(0, '.');
				}
			}
			str = buffer.toString();
			// When formatting lengthens the string, such as "5" becoming "0.05", the caret moves
			// right by the growth so it stays after the same digit.
			if (str.length() > originalLength) {
				setCaretPos(caretPos + (str.length() - originalLength));
			}
		}
		// The native editor receives the real value, before it is replaced by stars below.
		if (nativeEditor != null) {
			nativeEditor.setString(str);
		}
		if (passwordMode) {
			secretText = str;
			if (str != null) {
				int textLength = str.length();
				StringBuffer stars = new StringBuffer(textLength);
				for (int i = 0; i < textLength; i++) {
					stars.append('*');
				}
				str = stars.toString();
			}
		}
		// A null value puts the caret at the start. Otherwise the caret jumps to the end when the
		// field was empty with the caret at 0, when the caret lies past the new end, or when the
		// value grew by more than one character; a one-character insert keeps the caret for
		// insertChar to move.
		if (str == null) {
			caretPos = 0;
			lineIndex = 0;
			caretInLine = 0;
			caretXOffset = 0;
			caretYOffset = 0;
		} else if ((caretPos == 0 && (text == null || text.length() == 0))
				|| caretPos > str.length()
				|| (text != null && str != null && str.length() > text.length() + 1)) {
			caretPos = str.length();
		}
		if (focused) {
			updateDeleteState(str);
		}
		setText(str);
		// An emptied field in mode 4 capitalizes its next letter again.
		if ((str == null || str.length() == 0) && inputMode == 4) {
			capitalizeNext = true;
		}
		if (focused) {
			// The real value is stored as the client property; paint reads it back into an
			// unfocused field.
			setAttribute(valueKey, getText2());
			// the user's edit: the form sends the field (BrowserPage2.writeState)
			notifyChanged((byte) 0);
		}
	}

	// 更新删除按钮状态
	public final void updateDeleteState(String str) {
		if (!readOnly) {
			// Delete is enabled when the caret is past the start or a character is pending, and
			// disabled for a null value or a caret at 0 with nothing pending. When only a pending
			// character at caret 0 over non-empty old text qualifies, the shared flag keeps its
			// prior state.
			if (str != null && (caretPos != 0 || pendingChar != noChar)) {
				if (text == null || text.length() == 0 || caretPos > 0) {
					deleteCommand.enabled = true;
				}
			} else {
				deleteCommand.enabled = false;
			}
		}
		updateClearState(str);
	}

	// 更新清除按钮状态
	public final void updateClearState(String str) {
		if (!readOnly) {
			// Clear is enabled when the value has at least one character; read-only fields leave
			// the shared flag unchanged.
			if (str == null || str.length() == 0) {
				clearCommand.enabled = false;
				return;
			}
			if (str != null && str.length() >= 0) {
				clearCommand.enabled = true;
			}
		}
	}

	// 更新粘贴按钮状态
	private void updatePasteState() {
		// Paste is offered only when the clipboard holds something and the field is editable.
		if (ClipboardScreen.getInstance().size() != 0 && !readOnly) {
			addCommand(pasteCommand);
		} else {
			removeCommand(pasteCommand);
		}
	}

	public final void refreshCommands() {
		updateDeleteState(text);
		updatePasteState();
	}

	// 在指定位置插入文本
	public final void insertText(String insertText, int position) {
		// Refuses when the displayed text is already at maxLength; position must lie within the
		// current value or substring throws.
		if (text != null && text.length() >= maxLength) {
			return;
		}
		String current = getText2();
		String beforeText = current.substring(0, position);
		String afterText = current.substring(position);
		setText2(beforeText + insertText + afterText);
		// The caret moves past the inserted text only when the insert was made at the caret.
		if (position == caretPos) {
			caretPos += insertText.length();
		}
		refreshPage();
	}

	public final int getMaxLength() {
		return maxLength;
	}

	/**
	 * Length of the displayed text, which in password mode is the star string of the same length
	 * as the value.
	 */
	private int getTextLength() {
		if (text == null) {
			return 0;
		}
		return text.length();
	}

	// 获取光标位置
	public final int getCaretPos() {
		return caretPos;
	}

	// 设置光标位置并更新显示
	public final void setCaretPos(int pos) {
		// Ignored while the text is longer than maxLength.
		if (text != null && text.length() > maxLength) {
			return;
		}
		caretPos = pos;
		if (!singleLine && wrappedLines != null) {
			int foundLine = 0;
			int offsetInLine = 0;
			int total = 0;
			for (int n = 0; n < lines.length; n++) {
				String s = wrappedLines[n];
				total += s.length();
				if (total >= pos) {
					foundLine = n;
					offsetInLine = s.length() - (total - pos);
					break;
				}
			}
			lineIndex = foundLine;
			caretInLine = offsetInLine;
			String line = lines[foundLine];
			String prefix;
			if (caretInLine < line.length()) {
				prefix = line.substring(0, caretInLine);
			} else {
				prefix = line;
			}
			// Password text is drawn as stars, so the caret offset is the star width times the
			// number of characters before it.
			if (passwordMode) {
				caretXOffset = measureTextWidth("*") * prefix.length();
			} else {
				caretXOffset = measureTextWidth(prefix);
			}
			// Scrolls so the caret's line is at the top of the view.
			scrollY = lineIndex * lineHeight;
			caretYOffset = scrollY;
			invalidate();
		}
	}

	// 设置输入约束
	public final void setConstraints(int constraints) {
		// Derives every mode flag from the constraint value. The base type picks numeric, decimal,
		// email or URL handling and the key table, and the modifier bits set password, read-only
		// and initial caps; then the item's commands are rebuilt. passwordMode is only ever set
		// here, never cleared.
		this.constraints = constraints;
		int baseType = constraints & TextField.CONSTRAINT_MASK;
		readOnly = (constraints & TextField.UNEDITABLE) == TextField.UNEDITABLE;
		scrollEnabled = readOnly;
		if (nativeEditor != null) {
			nativeEditor.setConstraints(constraints);
		}
		activeKeyTable = keyTable;
		emailMode = false;
		urlMode = false;
		if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
			passwordMode = true;
		}
		// NUMERIC and PHONENUMBER fields switch to digit mode and become read-only for keypad
		// editing.
		if (baseType != TextField.NUMERIC && baseType != TextField.PHONENUMBER) {
			numericOnly = false;
		} else {
			numericOnly = true;
			inputMode = 2;
			readOnly = true;
		}
		// DECIMAL and the amount format (type 20) accept digits plus one decimal point.
		if (baseType != TextField.DECIMAL && baseType != 20) {
			decimalAllowed = false;
		} else {
			numericOnly = true;
			decimalAllowed = true;
			inputMode = 2;
		}
		if (baseType == TextField.EMAILADDR) {
			emailMode = true;
			activeKeyTable = emailKeyTable;
		}
		if (baseType == TextField.URL) {
			urlMode = true;
		}
		// Initial-caps-word starts in mode 4 and capitalizes the first letter.
		if ((constraints & TextField.INITIAL_CAPS_WORD) == TextField.INITIAL_CAPS_WORD) {
			inputMode = 4;
			capitalizeNext = true;
		}
		updateModeIndicator();
		// Commands are removed first so the adds below never leave duplicates.
		removeCommand(deleteCommand);
		removeCommand(clearCommand);
		removeCommand(pasteCommand);
		if (focused) {
			getScreen().focusItem = this;
		}
		if (!readOnly) {
			addCommand(deleteCommand);
		}
		if (!readOnly) {
			addCommand(clearCommand);
		}
		if (!readOnly) {
			addCommand(pasteCommand);
			addCommand(symbolCommand);
		}
		// Item commands such as delete, clear, paste and symbol are routed to onAction(Command2,
		// Component).
		commandHandler = this;
		if (focused) {
			refreshPage();
		}
	}

	public final int getConstraints() {
		return constraints;
	}

	public final void resetCursorBlink() {
		// Hides the caret and restarts the 500 ms blink period from now.
		cursorVisible = false;
		lastBlinkTime = System.currentTimeMillis();
	}

	public void paint(int x, int y, int left, int right, Graphics2 g) {
		String value;
		// An unfocused field takes the value last stored under valueKey before drawing.
		if (!focused && (value = (String) getAttribute(valueKey)) != null) {
			setText2(value);
		}
		int textX = x + textItem.x;
		int itemTextY = y + marginTop + marginBottom;
		// A field tall enough for one font line gets height/(font height + 2) lines, e.g. height
		// 40 with font 14 gives 2; URL fields always get one.
		if (!(this instanceof UrlInputField) && getFont().getHeight() <= height) {
			visibleLineCount = height / (getFont().getHeight() + 2);
		} else {
			visibleLineCount = 1;
		}
		int textY;
		// A single-line field centres its text vertically: (height - font height)/2 below the top
		// less the margins.
		if (visibleLineCount < 2) {
			textY = y - marginTop - marginBottom
					+ (height - font.getHeight()) / 2;
		} else {
			textY = y - marginTop - marginBottom;
		}
		// The editing view with mode label, hint bar, pending character and caret is drawn only
		// for an editable focused field; other cases fall through to the plain drawing at the end.
		if (!readOnly && focused) {
			int availableWidth = right - left;
			int gapSize = gap;
			int hintY = 0;
			if (focused && modeLabel != null && modeIndicatorVisible) {
				int labelWidth = modeLabel.measureWidth(availableWidth, availableWidth, gapSize);
				// A right-aligned mode label is drawn above the field, so the text keeps its width.
				// The clip is widened upward by viewHeight for it, and the label drops lower if it
				// would overlap the owner's header. A left label shifts the text and caret right by
				// its width.
				if (modeLabel.rightAligned) {
					int labelX = right - labelWidth;
					g.setClip(g.getClipX(), g.getClipY() - height, g.getClipWidth(), g.getClipHeight() + height);
					hintY = y - modeLabel.height;
					if (null != getScreen() && hintY < getScreen().getTitleBarHeight()) {
						hintY = textY - height + 4;
					}
					modeLabel.draw(labelX, hintY, labelX, right, g);
				} else {
					modeLabel.draw(textX, textY, left, right, g);
					textX += labelWidth;
					left += labelWidth;
				}
			}
			// 多击输入时显示当前按键可选字符的提示条
			if (pressedKeyHint != null && pressedKeyHint.length() >= 0 && hintVisible && !numericOnly
					&& System.currentTimeMillis() - lastPressTime < 1000L
					&& inputMode != 2) {
				// In mode 1 the hint bar shows the characters in upper case.
				if (inputMode == 1) {
					pressedKeyHint = pressedKeyHint.toUpperCase();
				}
				// Each character gets 2 px of spacing, matching the 2 px step used when the
				// characters are drawn below. hintY stays 0 unless a right-aligned mode label set
				// it.
				int hintWidth = font.stringWidth(pressedKeyHint)
						+ (pressedKeyHint.length() << 1);
				int hintHeight = font.getHeight();
				int hintX = getScreen().getWidth() - hintWidth - 4;
				int selectedX = 0;
				char[] chars = pressedKeyHint.toCharArray();
				g.setColor(79454);
				g.fillRoundRect(hintX - 2, hintY - 2, hintWidth + 4, hintHeight + 4, 6, 6);
				// Adds up the widths of the characters before cycleIndex so the highlight lands on
				// the character now selected.
				for (int i = 0; i < cycleIndex; i++) {
					selectedX += font.charWidth(chars[i]) + 2;
				}
				g.setColor(33747);
				g.fillRect(hintX + selectedX, hintY, font.charWidth(chars[cycleIndex]), hintHeight);
				int charX = 0;
				g.setColor(0xffffff);
				for (int i = 0; i < pressedKeyHint.length(); i++) {
					g.drawChar(chars[i], hintX + charX, hintY, 0);
					charX += font.charWidth(chars[i]) + 2;
				}
				Display2.lastModeIndex = -1;
			}
			// In password mode the pending character is shown in plain form instead of a star. The
			// text is drawn up to four times through clips that leave out the pending character's
			// box: left of the caret, right of the box, the lines above and the lines below.
			if (passwordMode && !cursorVisible && !numericOnly
					&& pendingChar != noChar) {
				// 密码模式下绘制除待确认字符区域以外的文本
				int caretX = getCaretX(textX, right, availableWidth);
				int caretY = textY + caretYOffset;
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				g.clipRect(textX, textY, caretX - textX, clipHeight);
				super.paint(textX, textY, left, right, g);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				int pendingWidth = pendingCharWidth;
				int starWidth;
				// The box is at least as wide as a star so it covers the star drawn for that
				// position.
				if ((starWidth = charWidth('*')) > pendingWidth) {
					pendingWidth = starWidth;
				}
				// The part right of the box is drawn only if it fits inside the edit width.
				if (caretXOffset + pendingWidth < maxWidth) {
					g.clipRect(caretX + pendingWidth, textY, clipWidth, clipHeight);
					super.paint(textX, textY, left, right, g);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
				}
				if (caretY > textY) {
					g.clipRect(clipX, clipY, clipWidth, caretY - clipY);
					super.paint(textX, textY, left, right, g);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
				}
				int textHeight = getTextHeight();
				if (caretYOffset + textHeight < maxHeight) {
					g.clipRect(textX, caretY + textHeight, clipWidth, clipHeight);
					super.paint(textX, textY, left, right, g);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
				}
				g.setColor(textColor);
				g.drawChar(pendingChar, caretX, caretY + textHeight, 36);
			} else {
				// Normal drawing: the text, then the hint item at its own x offset.
				super.paint(textX, textY, left, right, g);
				textItem.paint(textX - textItem.x, itemTextY, left, right, g);
			}
			// In a single-line field the horizontal scroll offset also moves the caret.
			if (singleLine) {
				textX += scrollOffset;
			}
			int caretX = getCaretX(textX, right, availableWidth);
			int caretY = textY + caretYOffset;
			g.setColor(textColor);
			// The pending character is drawn over a filled box the size of the character, so it
			// stands out from the committed text.
			if (pendingChar != noChar) {
				int pendingWidth = pendingCharWidth;
				int starWidth;
				if (passwordMode && (starWidth = charWidth('*')) > pendingWidth) {
					pendingWidth = starWidth;
				}
				int textHeight = getTextHeight();
				g.fillRect(caretX, caretY, pendingWidth, textHeight);
				g.setColor(Utils.toRgb(g.graphics.getColor()));
				caretY += textHeight;
				g.drawChar(pendingChar, caretX, caretY, 36);
			}
			// The caret line is drawn only while no character is pending, 2 px shorter than the
			// text height.
			if (cursorVisible && pendingChar == noChar) {
				g.drawLine(caretX, caretY, caretX, caretY + getTextHeight() - 2);
			}
			return;
		}
		// An unfocused or read-only field with a value draws just its text; an empty one draws its
		// box and the hint item.
		if (text != null && text.length() != 0) {
			super.paint(textX, textY, left, right, g);
			return;
		}
		super.paint(x, y, left, right, g); // the empty field's box
		textItem.draw(textX, textY, left, right, g);
	}

	// 获取光标的绘制X坐标
	private int getCaretX(int x, int right, int width) {
		int caretX;
		// Centred text starts half the free width in, e.g. width 100, prefixWidth 40 and
		// caretXOffset 10 give x+30+10. Right-aligned text ends at right, so its start is right
		// minus prefixWidth. setCurrentLine sets prefixWidth to the width before the caret at a
		// line end, and to the whole line otherwise.
		if (centerAligned) {
			caretX = x + ((width - prefixWidth) >> 1) + caretXOffset;
		} else if (rightAligned) {
			caretX = right - prefixWidth + caretXOffset;
		} else {
			caretX = x + caretXOffset;
		}
		return caretX;
	}

	// 布局函数 计算输入框的显示参数
	protected void layout(int aMaxWidth, int aMaxHeight, int aScrollX) {
		owner = getOwner();
		// The mode label's width is taken off the room for text before the base layout, then
		// maxWidth is the text's width plus the label's (each layout anew, not added up).
		if (modeLabel != null && focused && modeIndicatorVisible) {
			int modeLabelWidth = modeLabel.measureWidth(aMaxWidth, aMaxHeight, aScrollX);
			aMaxWidth -= modeLabelWidth;
			// With BrowserPage or UrlInputPage owners the height budget also shrinks by the label
			// width less 5.
			if (owner instanceof BrowserPage || owner instanceof UrlInputPage) {
				aMaxHeight -= modeLabelWidth - 5;
			}
		}
		super.layout(aMaxWidth, aMaxHeight, aScrollX);
		textItem.measure(aMaxWidth, aMaxHeight, aScrollX);
		if (modeLabel != null && focused && modeIndicatorVisible) {
			maxWidth = contentWidth + modeLabel.width;
			if (maxHeight < modeLabel.height) {
				maxHeight = modeLabel.height;
			}
		}
		if (font == null) {
			font = Font.getDefaultFont();
		}
		// A width or height provider raises the size to at least what it resolves for the
		// available space.
		if (widthProvider != null && maxWidth < widthProvider.resolve(aMaxWidth)) {
			maxWidth = widthProvider.resolve(aMaxWidth);
		}
		if (heightProvider != null && maxHeight < heightProvider.resolve(aMaxHeight)) {
			maxHeight = heightProvider.resolve(aMaxHeight);
		} else if (maxHeight < getTextHeight()) {
			maxHeight = getTextHeight();
		}
		// Caret rows step by this value when the caret moves between lines.
		lineHeight = getTextHeight() + lineSpacing;
		// With no text the caret and scroll state go back to the start and there are no wrapped
		// lines.
		if (lines == null || text.length() == 0) {
			caretXOffset = 0;
			caretYOffset = 0;
			caretPos = 0;
			caretInLine = 0;
			lineIndex = 0;
			currentLine = "";
			wrappedLines = null;
			if (singleLine) {
				scrollOffset = 0;
			}
		} else {
			int lineCount = lines.length;
			int textLength = text.length();
			String strings[] = wrappedLines;
			// The previous wrappedLines array is reused when the line count has not changed.
			if (strings == null || strings.length != lineCount) {
				strings = new String[lineCount];
			}
			boolean found = false;
			int caretPos = this.caretPos;
			int offset = 0;
			// 把换行处被截掉的空白字符补回到各行末尾
			for (int i = 0; i < lineCount; i++) {
				String line = lines[i];
				offset += line.length();
				if (offset < textLength) {
					char chr;
					if ((chr = text.charAt(offset)) == ' '
							|| chr == '\t' || chr == '\n') {
						line = line + chr;
						offset++;
					}
				}
				strings[i] = line;
				if (!found && (offset > caretPos || (offset == caretPos && i == lineCount - 1))) {
					lineIndex = i;
					setCurrentLine(line, line.length() - (offset - caretPos));
					caretYOffset = lineIndex * lineHeight;
					found = true;
				}
			}
			wrappedLines = strings;
			// If no line holds the caret, it goes to the end of the first line less any trailing
			// newline, caretPos is set to that column, and a space is appended to the first
			// display line.
			if (!found) {
				lineIndex = 0;
				String firstLine = wrappedLines[lineIndex];
				int length;
				if ((length = firstLine.length()) > 0 && firstLine.charAt(length - 1) == '\n') {
					firstLine = firstLine.substring(0, length - 1);
				}
				setCurrentLine(firstLine, length);
				this.caretPos = caretInLine;
				caretYOffset = 0;
				StringBuffer buffer = new StringBuffer();
				lines[0] = buffer.append(lines[0]).append(" ").toString();
			}
		}
		// The view scrolls to the caret line. An AttrValue under style key 145 caps scrollY at its
		// value less one line height.
		scrollX = 0;
		scrollY = caretYOffset;
		Object styleValue;
		int limit;
		if (attributes != null
				&& (styleValue = attributes.getObject(145)) instanceof AttrValue
				&& (limit = ((AttrValue) styleValue).getInt(0) - lineHeight) > 0
				&& scrollY > limit) {
			scrollY = limit;
		}
		// The content is one line tall and as wide as found above.
		contentWidth = maxWidth;
		contentHeight = lineHeight;
		owner = getOwner();
		// A focused field inside an ItemList has its list entry updated after layout.
		if (focused && parent instanceof ItemList) {
			((ItemList) parent).updateItem(0, this, true);
		}
	}

	// 设置当前编辑行的内容
	private void setCurrentLine(String currentLine, int caretIndex) {
		// The index is clamped to the line length, then the text before the caret is measured to
		// get caretXOffset. At the line end a trailing newline is left out of that measure.
		this.currentLine = currentLine;
		int length = currentLine.length();
		if (caretIndex > length) {
			caretIndex = length;
		}
		caretInLine = caretIndex;
		boolean hasNewlineAtEnd = (length > 0 && currentLine.charAt(length - 1) == '\n');
		String prefix;
		boolean atLineEnd = false;
		if (caretIndex == length || (hasNewlineAtEnd && caretIndex == length - 1)) {
			if (hasNewlineAtEnd) {
				prefix = currentLine.substring(0, length - 1);
			} else {
				prefix = currentLine;
			}
			atLineEnd = true;
		} else {
			prefix = currentLine.substring(0, caretIndex);
		}
		if (passwordMode) {
			caretXOffset = measureTextWidth("*") * prefix.length();
		} else {
			caretXOffset = measureTextWidth(prefix);
		}
		// For centred or right-aligned text the caret position depends on the line's full width,
		// which is kept in prefixWidth.
		if (centerAligned || rightAligned) {
			if (atLineEnd) {
				prefixWidth = caretXOffset;
			} else {
				prefixWidth = measureTextWidth(currentLine);
			}
		}
		// When the caret passes the view, or the pending character would not fit in the space left
		// mid-line, the text shifts so the caret sits pendingCharWidth+5 px inside the right edge.
		// viewWidth 100, caretXOffset 120 and pending width 8 give 100-120-8-5 = -33.
		if (singleLine) {
			if (caretXOffset > viewWidth
					|| (viewWidth - caretXOffset < pendingCharWidth && (viewWidth - caretXOffset) > 0 && !atLineEnd)) {
				scrollOffset = viewWidth - caretXOffset - pendingCharWidth - 5;
			} else {
				scrollOffset = 0;
			}
		}
	}

	// 读取样式属性
	public void readAttributes(Attributes attributes) {
		super.readAttributes(attributes);
		if (font == null) {
			font = Font.getDefaultFont();
		}
		Boolean blink;
		// A boolean under key 80 turns blinking on or off; with blinking off the caret is forced
		// visible.
		if ((blink = attributes.getBoolean(80)) != null) {
			cursorBlink = blink.booleanValue();
			if (!cursorBlink) {
				cursorVisible = true;
			}
		}
	}

	// 读取属性和状态
	public final void readAttributesWithState(Attributes attributes, boolean reset) {
		super.readAttributesWithState(attributes, reset);
	}

	// 邮箱模式下检查字符在当前位置是否合法
	private boolean isValidChar(char c, int position, String s) {
		// Fields outside email mode accept every character, and letters and digits always pass.
		if (!emailMode) {
			return true;
		}
		char lower = Character.toLowerCase(c);
		boolean valid;
		if (c >= '0' && c <= '9' || lower >= 'a' && lower <= 'z') {
			valid = true;
		} else {
			boolean localPart = true;
			String address = s;
			int atIndex = -1;
			// Before the checks, the address is cut to the separator-delimited segment holding the
			// caret, and both the caret offset and position are shifted into that segment.
			int offset = caretPos;
			if (address != null) {
				int separatorIndex;
				while ((separatorIndex = address.indexOf(separator)) != -1) {
					if (separatorIndex >= offset) {
						address = address.substring(0, separatorIndex);
						break;
					}
					address = address.substring(separatorIndex + 1);
					offset -= separatorIndex + 1;
					position -= separatorIndex + 1;
				}
				atIndex = address.indexOf('@');
				localPart = atIndex == -1 || atIndex >= offset;
			}
			// Before any '@' only the listed punctuation is allowed, '.' and '@' not at the
			// segment start, and '@' only when there is none yet or at the existing one's
			// position. After '@' only '.', '_' and '-' are allowed, e.g. "a@b" accepts '-' but
			// not '!'.
			if (localPart) {
				boolean atStart = address == null || offset == 0;
				valid = ".-_@!#$%&'*+/=?^`{|}~".indexOf(c) != -1
						&& (c != '.' || !atStart)
						&& (atIndex == -1 || c != '@' || atIndex == position)
						&& (c != '@' || !atStart);
			} else {
				valid = "._-".indexOf(c) != -1;
			}
		}
		return valid;
	}

	// 提交待确认的字符
	/**
	 * A pending multi-tap character is taken into the text before the value is used.
	 */
	public void commitSelection() {
		// A pending character is committed first so the base class sees the final value.
		if (pendingChar != noChar) {
			commitPendingChar();
		}
		super.commitSelection();
	}

	protected final void commitPendingChar() {
		String current;
		// The character is already in the text (insertChar put it there without committing), so
		// committing only moves the caret past it. A character that fails the email check returns
		// here and stays pending.
		if (passwordMode) {
			current = secretText;
		} else {
			current = text;
		}
		char c = pendingChar;
		if (!isValidChar(c, caretPos, current)) {
			return;
		}
		setAttribute(valueKey, getText2());
		notifyChanged((byte) 0);
		pendingChar = noChar;
		caretPos++;
		caretInLine++;
		if (passwordMode) {
			caretXOffset += measureTextWidth("*");
		} else {
			caretXOffset += pendingCharWidth;
		}
		// The next letter is capitalized after a space in mode 4 or while already capitalizing, or
		// after '.' outside email and URL fields unless the 4194304 bit is set, e.g. after "hi."
		// the next letter is upper case.
		boolean capitalizeLast = capitalizeNext;
		if ((inputMode == 4 || capitalizeNext) && c == ' '
				|| c == '.' && !emailMode && !urlMode
				&& (constraints & 4194304) != 4194304) {
			capitalizeNext = true;
		} else {
			capitalizeNext = false;
		}
		boolean modeChanged = capitalizeNext != capitalizeLast;
		// Mode 4 falls back to mode 0 after the first committed character; later capitals come
		// only from capitalizeNext.
		if (inputMode == 4) {
			inputMode = 0;
		}
		// The indicator is refreshed only when the capitalization flag changed.
		if (modeChanged) {
			updateModeIndicator();
		}
		refreshPage();
		if (!cursorBlink) {
			invalidate();
		}
	}

	// 在光标处插入或替换字符 insert为false时替换光标处字符 commit为true时光标后移
	private void insertChar(char c, boolean insert, boolean commit) {
		// Inserts are refused at maxLength, but replacing the character at the caret is still
		// allowed, so multi-tap cycling works in a full field.
		if (insert && text != null && text.length() >= maxLength) {
			return;
		}
		String current = getText2();
		int i = caretPos;
		if (!isValidChar(c, i, current)) {
			return;
		}
		String result;
		// Examples at caret 1: inserting 'x' into "ab" gives "axb", and replacing gives "ax";
		// replacing at caret 0 gives "xb".
		if (current != null && current.length() != 0) {
			if (insert) {
				StringBuffer stringbuffer = new StringBuffer(
						current.length() + 1);
				stringbuffer.append(current.substring(0, i)).append(c);
				if (i < current.length()) {
					stringbuffer.append(current.substring(i));
				}
				result = stringbuffer.toString();
			} else {
				StringBuffer stringbuffer = new StringBuffer(
						current.length());
				stringbuffer.append(current.substring(0, i)).append(c);
				if (i < current.length() - 1) {
					stringbuffer.append(current.substring(caretPos + 1));
				}
				result = stringbuffer.toString();
			}
		} else {
			result = "" + c;
		}
		// A committed character moves the caret itself and applies the capitalization rule without
		// the 4194304 check used by commitPendingChar.
		if (commit) {
			caretPos++;
			caretInLine++;
			if ((inputMode == 4 || capitalizeNext) && c == ' '
					|| c == '.' && !emailMode && !urlMode) {
				capitalizeNext = true;
			} else {
				capitalizeNext = false;
			}
			if (inputMode == 4) {
				inputMode = 0;
			}
			pendingChar = noChar;
		}
		setText2(result);
		// A pending character that became the whole text had its caret moved to 1 by setText2;
		// resetting it to 0 lets commitPendingChar's increment land on 1.
		if (!commit) {
			if (result.length() != 1) {
				refreshPage();
				return;
			}
			caretPos = 0;
		}
		refreshPage();
	}

	// 更新输入模式指示器
	private void updateModeIndicator() {
		if (!readOnly && modeIndicatorVisible) {
			String label;
			// Mode 2 and any mode not listed show "123".
			switch (inputMode) {
				case 0:
					label = "abc";
					break;
				case 1:
					label = "ABC";
					break;
				case 3:
					label = "系统";
					break;
				case 4:
					label = "Abc";
					break;
				default:
					label = "123";
					break;
			}
			// The label is made on first use with the text already set, so it returns before
			// setText.
			if (modeLabel == null) {
				modeLabel = new TextBlock(null, label, Utils.labels[51]);
				modeLabel.owner = getOwner();
				modeLabel.parent = this;
				invalidate();
				return;
			}
			// On a BrowserPage owner, a label narrower than the last one shown forces
			// Display2.lastModeIndex to -1 and an invalidate.
			if (getOwner() instanceof BrowserPage
					&& !Display2.modeLabelText.equals(label)) {
				Font font;
				if ((font = modeLabel.getFont()).stringWidth(label) < font.stringWidth(Display2.modeLabelText)) {
					Display2.lastModeIndex = -1;
					invalidate();
				}
				Display2.modeLabelText = label;
			}
			modeLabel.setText(label);
		}
	}

	public void tick(long time, BoundsAccumulator boundsAccumulator) {
		super.tick(time, boundsAccumulator);
		// The whole item is repainted only when the caret visibility flipped.
		if (toggleBlink()) {
			markDirty(boundsAccumulator, 0, 0, width, height);
		}
	}

	public final boolean toggleBlink() {
		if (!focused) {
			return false;
		}
		// Runs every tick and returns true only when the caret visibility flips.
		long now = System.currentTimeMillis();
		synchronized (lock) {
			// A pending character is committed once 1000 ms have passed since the last key or the
			// clock went backwards; before that only the hint bar's visibility is updated.
			if (pendingChar != noChar) {
				if (now - lastKeyTime < 1000L && now - lastKeyTime >= 0L) {
					if (Display2.pressCount != 0) {
						hintVisible = true;
					} else {
						hintVisible = false;
					}
				} else {
					commitPendingChar();
					hintVisible = false;
				}
			} else if (keyPressed && repeatCount != 0L
					&& repeatCount % 3L == 0L && text != null
					&& caretPos > 0) {
				// 长按删除键 先逐个删除单词 持续更久则清空全部
				if (repeatCount >= 9L) {
					// From the ninth repeat of the held key on, the whole value is cleared.
					if (text != null && text.length() > 0) {
						setText2(null);
						refreshPage();
					}
				} else if (caretPos > 0) {
					String s = getText2();
					int start;
					// Scans back to the previous space, which is removed along with the word: "foo
					// bar" with the caret at 7 becomes "foo", and setText2 pulls the caret back to
					// 3.
					for (start = caretPos - 1; s.charAt(start) != ' ' && start > 0; start--) {
					}
					setText2(s.substring(0, start) + s.substring(caretPos));
					refreshPage();
				}
			}
		}
		// Blinking flips the caret every 500 ms on editable fields only.
		if (cursorBlink && !readOnly) {
			if (now - lastBlinkTime > 500L) {
				lastBlinkTime = now;
				cursorVisible = !cursorVisible;
				return true;
			}
			return false;
		}
		return false;
	}

	protected boolean handleKeyPress(int keyCode, int action) {
		// A press with a positive key code records its time and picks the hint characters:
		// hashText for #, symbolKeys for * except on keyboard layout 3, and the active table entry
		// for a digit.
		if (keyCode > 0) {
			lastPressTime = System.currentTimeMillis();
			if (keyCode == '#') {
				pressedKeyHint = hashText;
			} else if (keyCode == '*') {
				if (Utils.getKeyboardLayout() != 3) {
					pressedKeyHint = symbolKeys;
				} else {
					pressedKeyHint = null;
				}
			} else {
				int digit = keyCode - 48;
				if (digit >= 0 && digit < activeKeyTable.length) {
					pressedKeyHint = activeKeyTable[digit];
				}
			}
			if (pressedKeyHint != null && pressedKeyHint.length() >= 0) {
				charIndex = 0;
				pressedKeyHint.charAt(charIndex++);
			}
		}
		handled = false;
		// Entered for any action other than 8 in modes up to 3. Otherwise the press must not be a
		// direction action from a non-digit key, must not be a special key unless it is action 8
		// with clear allowed, and action 8 needs clearAllowed.
		if (inputMode <= 3 && action != 8
				|| (action != 1 || keyCode == '2') && (action != 6 || keyCode == '8')
				&& (action != 2 || keyCode == '4') && (action != 5 || keyCode == '6')
				&& (action == 8 && clearAllowed || !Display2.isSpecialKey(keyCode, action))
				&& (action != 8 || clearAllowed)) {
			keyPressed = true;
			// These presses are swallowed here; the same test in handleKeyRelease opens the native
			// editor.
			if (inputMode > 3 && keyCode != clearKeyCode || inputMode == 3 && action == 8
					|| constraints == TextField.PHONENUMBER && keyCode >= 48 && keyCode <= 57
					|| readOnly && action == 8 && !(owner instanceof PasswordForm)
							&& !(owner instanceof ShareDialog2)) {
				return true;
			}
			// In system mode any key other than navigation, action 8, #, * and codes -6 and -7
			// opens the native editor at once.
			if (inputMode == 3 && action != 1 && action != 6 && action != 2 && action != 5 && action != 8
					&& keyCode != '#' && keyCode != '*' && keyCode != -6 && keyCode != -7) {
				openNativeEditor();
				return true;
			}
			synchronized (lock) {
				if (readOnly) {
					return false;
				}
				boolean consumed = false;
				// Key -8 deletes before the caret when the field has text.
				if (keyCode == -8) {
					TextInputItem.hintVisible = false;
					consumed = handleClearKey();
				}
				// The mode-switch key is handled on release, not here.
				if (!consumed && keyCode != clearKeyCode) {
					consumed = handleCharKey(keyCode, action);
				}
				// Stays true until release, so a further press while held picks the key's last
				// character in handleCharKey.
				cycling = true;
				// 方向键移动光标
				if (!consumed && (action == 1 || action == 6 || action == 2 || action == 5 || action == 8)) {
					TextInputItem.hintVisible = false;
					cycling = false;
					TextInputItem textinputitem = this;
					boolean moved = false;
					if (textinputitem.wrappedLines != null) {
						char pending;
						boolean hadPending;
						// A pending character is committed before moving so the caret movement
						// starts after it.
						if (hadPending = (pending = textinputitem.pendingChar) != textinputitem.noChar) {
							textinputitem.commitPendingChar();
						}
						textinputitem.getOwner();
						// A command key runs the item's command instead of moving the caret.
						if (Display2.isCommandKey(keyCode, action)
								&& textinputitem.command != null
								&& textinputitem.commandHandler != null) {
							textinputitem.commandHandler.onAction(
									textinputitem.command, textinputitem);
							moved = true;
						} else if (action == 1 && keyCode != '2') {
							if (textinputitem.lineIndex != 0) {
								textinputitem.lineIndex--;
								textinputitem.caretYOffset -= textinputitem.lineHeight;
								textinputitem.scrollY = textinputitem.caretYOffset;
								String line = textinputitem.wrappedLines[textinputitem.lineIndex];
								int previousCaret = textinputitem.caretInLine;
								textinputitem.setCurrentLine(line, textinputitem.caretInLine);
								textinputitem.caretPos -= previousCaret
										+ (textinputitem.currentLine.length() - textinputitem.caretInLine);
								textinputitem.scrollX = 0;
								textinputitem.scrollY = textinputitem.lineIndex
										* textinputitem.lineHeight;
								textinputitem.updateDeleteState(textinputitem.text);
								moved = true;
							}
						} else if (action == 6 && keyCode != '8') {
							if (textinputitem.lines != null
									&& textinputitem.lineIndex < textinputitem.lines.length - 1) {
								int lineLength = textinputitem.currentLine.length();
								textinputitem.lineIndex++;
								textinputitem.caretYOffset += textinputitem.lineHeight;
								textinputitem.scrollY = textinputitem.caretYOffset;
								int remaining = lineLength - textinputitem.caretInLine;
								textinputitem.setCurrentLine(
										textinputitem.wrappedLines[textinputitem.lineIndex],
										textinputitem.caretInLine);
								textinputitem.caretPos += remaining + textinputitem.caretInLine;
								textinputitem.scrollY = textinputitem.lineIndex
										* textinputitem.lineHeight;
								textinputitem.updateDeleteState(textinputitem.text);
								moved = true;
							}
						} else if (action == 2 && keyCode != '4') {
							int caretIndex;
							if ((caretIndex = textinputitem.caretInLine) > 0) {
								textinputitem.caretPos--;
								caretIndex--;
								textinputitem.setCurrentLine(textinputitem.currentLine, caretIndex);
								textinputitem.updateDeleteState(textinputitem.text);
								moved = true;
							} else if (textinputitem.lineIndex > 0) {
								textinputitem.lineIndex--;
								String previousLine = textinputitem.wrappedLines[textinputitem.lineIndex];
								int length = previousLine.length();
								boolean endsWithNewline = previousLine.charAt(length - 1) == '\n';
								if (endsWithNewline) {
									textinputitem.caretPos--;
									length--;
								}
								textinputitem.setCurrentLine(previousLine, length);
								textinputitem.caretYOffset -= textinputitem.lineHeight;
								textinputitem.scrollY = textinputitem.caretYOffset;
								textinputitem.updateDeleteState(textinputitem.text);
								moved = true;
							}
						} else if (action == 5 && keyCode != '6') {
							if (hadPending) {
								moved = true;
							} else {
								// A newline is never a caret stop: moving right onto it goes to
								// the next line's start and adds 1 to caretPos for the newline.
								boolean atNewline = textinputitem.caretInLine < textinputitem.currentLine.length()
										&& textinputitem.currentLine.charAt(textinputitem.caretInLine) == '\n';
								if (textinputitem.caretInLine < textinputitem.currentLine.length()
										&& !atNewline) {
									textinputitem.caretInLine++;
									textinputitem.caretPos++;
									textinputitem.setCurrentLine(textinputitem.currentLine,
											textinputitem.caretInLine);
									textinputitem.updateDeleteState(textinputitem.text);
									moved = true;
								} else if (textinputitem.lineIndex < textinputitem.wrappedLines.length - 1) {
									textinputitem.lineIndex++;
									if (atNewline) {
										textinputitem.caretPos++;
									}
									textinputitem.currentLine = textinputitem.wrappedLines[textinputitem.lineIndex];
									if (hadPending) {
										if (textinputitem.passwordMode) {
											textinputitem.caretXOffset = textinputitem.measureTextWidth("*");
										} else {
											textinputitem.caretXOffset = textinputitem
													.measureTextWidth(String.valueOf(pending));
										}
										textinputitem.caretInLine = 1;
									} else {
										textinputitem.setCurrentLine(textinputitem.currentLine, 0);
									}
									textinputitem.caretYOffset += textinputitem.lineHeight;
									textinputitem.scrollY = textinputitem.caretYOffset;
									textinputitem.updateDeleteState(textinputitem.text);
									moved = true;
								} else if (hadPending) {
									if (textinputitem.passwordMode) {
										textinputitem.caretXOffset += textinputitem.measureTextWidth("*");
									} else {
										textinputitem.caretXOffset += textinputitem.pendingCharWidth;
									}
									textinputitem.caretInLine++;
									textinputitem.caretPos++;
									textinputitem.updateDeleteState(textinputitem.text);
									moved = true;
								}
							}
						}
					}
					consumed = moved;
					// An unused arrow key on a field with a command activates the field when
					// Display2 marks it as a non-menu key.
					if (!moved) {
						getOwner();
						if (Display2.isNonMenuKey(keyCode, action) && command != null) {
							activate();
							consumed = true;
						}
					}
				}
				// Key codes -6 and -7 zero the last key time, so toggleBlink commits a pending
				// character on its next tick.
				if (keyCode == -6 || keyCode == -7) {
					lastKeyTime = 0L;
				}
				handled = consumed;
				return consumed;
			}
		}
		return false;
	}

	private boolean handleCharKey(int keyCode, int action) {
		// Tries, in order, direct full-keyboard insert, digits and the decimal point in digit
		// mode, then multi-tap on digits, # and *; returns false when none applies.
		int length = text == null ? 0 : text.length();
		char c = (char) keyCode;
		try {
			String keyChar;
			// Display2 can map the key code to a single character; an IllegalArgumentException
			// leaves the raw code as the character.
			if ((keyChar = Display2.getKeyChar(keyCode)) != null
					&& keyChar.length() == 1) {
				c = keyChar.charAt(0);
			}
		} catch (IllegalArgumentException e) {
		}
		// A printable ASCII key other than digits, # and * that is not special shows a full
		// keyboard is in use, and turns the shared flag on for all fields.
		if (!keyboardSwitched && keyCode >= 32 && (keyCode < 48 || keyCode > 57) && keyCode != 35
				&& keyCode != 42 && keyCode <= 126) {
			getOwner();
			if (!Display2.isSpecialKey(keyCode, action)) {
				keyboardSwitched = true;
			}
		}
		// 全键盘直接输入字符
		if (keyCode >= 32 && keyboardSwitched && inputMode != 2 && !numericOnly
				&& ((c >= 'a' && c <= 'z')
						|| (action != 1 || c == '2' || keyCode != Display2.getKeyCode(1))
						&& (action != 6 || c == '8' || keyCode != Display2.getKeyCode(6))
						&& (action != 2 || c == '4' || keyCode != Display2.getKeyCode(2))
						&& (action != 5 || c == '6' || keyCode != Display2.getKeyCode(5)))) {
			// Mode 1 types upper case; the character is inserted and committed at once.
			if (inputMode == 1) {
				c = Character.toUpperCase(c);
			}
			insertChar(c, true, true);
			return true;
		}
		// In digit mode GameScreen may translate the key code first; a digit is inserted and
		// committed, and at maxLength the key is still consumed.
		if (inputMode == 2 && !readOnly) {
			int mapped = GameScreen.mapKeyChar(keyCode);
			if (mapped != -1) {
				keyCode = mapped;
			}
			if (keyCode >= 48 && keyCode <= 57) {
				if (length >= maxLength) {
					return true;
				}
				if (pendingChar != noChar) {
					commitPendingChar();
				}
				insertChar((char) keyCode, true, true);
				return true;
			}
			// # or * adds a decimal point only when there is room and no '.' yet, e.g. "12"
			// becomes "12.".
			if (decimalAllowed && (keyCode == '#' || keyCode == '*')
					&& (text == null || (length < maxLength
							&& text.indexOf('.') == -1))) {
				insertChar('.', true, true);
				return true;
			}
		}
		// 数字键多击输入
		if (!numericOnly
				&& !readOnly
				&& (length < maxLength || (length == maxLength && pendingChar != noChar && keyCode == lastKey))
				&& ((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42)) {
			// Multi-tap runs in a field below maxLength, or at maxLength only when the same key is
			// pressed again to cycle the pending character.
			String keyChars;
			if (keyCode == 35) {
				keyChars = hashText;
			} else if (keyCode == 42) {
				keyChars = symbolKeys;
			} else {
				keyChars = activeKeyTable[keyCode - 48];
			}
			if (keyChars == null || keyChars.length() == 0) {
				return false;
			}
			lastKeyTime = System.currentTimeMillis();
			int charCount = keyChars.length();
			boolean newChar = false;
			// Pressing 2 repeatedly before the timeout gives a, b, c, 2 and then a again. A
			// different key commits the pending character first, and starts at index 0 only if
			// room remains.
			if (cycling) {
				cycleIndex = keyChars.length() - 1;
			} else if (keyCode == lastKey && pendingChar != noChar) {
				cycleIndex++;
				if (cycleIndex >= charCount) {
					cycleIndex = 0;
				}
			} else {
				if (pendingChar != noChar) {
					commitPendingChar();
					if (length + 1 > maxLength) {
						return true;
					}
				}
				newChar = true;
				cycleIndex = 0;
				lastKey = keyCode;
			}
			currentChar = keyChars.charAt(cycleIndex);
			if (inputMode == 1) {
				currentChar = Character.toUpperCase(currentChar);
			}
			pendingCharWidth = charWidth(currentChar);
			pendingChar = currentChar;
			// A one-character set is committed at once; otherwise the first press inserts and
			// later presses replace the character at the caret.
			if (charCount == 1) {
				insertChar(currentChar, true, true);
			} else {
				insertChar(currentChar, newChar, false);
			}
			return true;
		} else {
			return false;
		}
	}

	private boolean handleClearKey() {
		if (readOnly) {
			return false;
		}
		if (text != null && text.length() > 0) {
			return deleteBeforeCaret();
		}
		return false;
	}

	protected final boolean handleDigitKey(int keyCode, int action) {
		// In numeric or digit mode only one case is handled: in mode 3, with '0' before caret 1,
		// pressing 0 turns "0" into "+".
		if (keyCode >= 48 && keyCode <= 57) {
			if (numericOnly || inputMode == 2) {
				if (keyCode == 48 && inputMode == 3 && caretPos == 1
						&& text.charAt(0) == '0') {
					String s;
					if ((s = getText2()).length() > 0 && s.charAt(0) == '0') {
						s = s.substring(1);
					}
					setText2("+" + s);
					return true;
				} else {
					return false;
				}
			}
			int length = text == null ? 0 : text.length();
			if (readOnly || length > maxLength) {
				return false;
			}
			// Otherwise the digit becomes pending by replacing the character at the caret, and the
			// replace is skipped when the same digit is already pending.
			lastKeyTime = System.currentTimeMillis();
			char c = Integer.toString(keyCode - 48).charAt(0);
			pendingCharWidth = charWidth(c);
			if (c != pendingChar) {
				pendingChar = c;
				insertChar(c, false, false);
			}
			return true;
		}
		// 长按删除键时累计重复次数
		if (keyCode == -8 && caretPos > 0 && text != null) {
			repeatCount++;
		}
		return false;
	}

	protected boolean handleKeyRelease(int keyCode, int action) {
		// Any release ends the held-key state: no repeat, no cycling.
		keyPressed = false;
		cycling = false;
		repeatCount = 0L;
		boolean clearKey = keyCode == -8;
		if (keyCode == clearKeyCode && !numericOnly && !readOnly) {
			// 切换输入模式
			boolean modeChanged = false;
			TextInputItem textinputitem = this;
			if (keyCode == clearKeyCode && !textinputitem.numericOnly && !textinputitem.readOnly) {
				// The mode key cycles modes 0, 1, 2, 3 and back to 0; in mode 0 with
				// capitalization on, a press only turns the capitalization off.
				if (textinputitem.capitalizeNext && textinputitem.inputMode == 0) {
					textinputitem.capitalizeNext = false;
				} else {
					textinputitem.inputMode++;
				}
				if (textinputitem.inputMode > 3) {
					textinputitem.inputMode = 0;
				}
				textinputitem.updateModeIndicator();
				// the label is drawn above the field, out of the part a key repaints
				Display2.pendingRepaint = -1;
				// The pending character is committed after the mode change, and capitalizeNext is
				// set after it so the commit's own capitalization rule does not survive the
				// switch.
				if (textinputitem.pendingChar != textinputitem.noChar) {
					textinputitem.commitPendingChar();
				}
				if (textinputitem.inputMode == 4) {
					textinputitem.capitalizeNext = true;
				} else {
					textinputitem.capitalizeNext = false;
				}
				modeChanged = true;
			}
			if (!modeChanged && !clearKey) {
				return false;
			} else {
				return true;
			}
		}
		// The presses swallowed by handleKeyPress for this same test open the native editor on
		// release.
		if (inputMode > 3 && keyCode != clearKeyCode || inputMode == 3 && action == 8
				|| constraints == TextField.PHONENUMBER && keyCode >= 48 && keyCode <= 57
				|| readOnly && action == 8 && !(owner instanceof PasswordForm)
						&& !(owner instanceof ShareDialog2)) {
			openNativeEditor();
			return true;
		}
		// A release is consumed when its press was, when it is key -8, or when the base class
		// takes it.
		if (handled || clearKey || super.handleKeyRelease(keyCode, action)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean onPointerDragged(int i, int j) {
		return super.onPointerDragged(i, j);
	}

	public boolean onPointerReleased(int i, int j) {
		// A tap inside the field opens the native editor, except in amount-format fields and on a
		// PasswordForm owner.
		if (containsPoint(i, j)
				&& (constraints & TextField.CONSTRAINT_MASK) != 20 && !(owner instanceof PasswordForm)) {
			deactivate();
			openNativeEditor();
			return true;
		}
		return super.onPointerReleased(i, j);
	}

	private synchronized boolean deleteBeforeCaret() {
		String current;
		if (passwordMode) {
			current = secretText;
		} else {
			current = text;
		}
		int i = caretPos;
		// A pending character sits at the caret, so it is the one removed and the caret stays;
		// otherwise the character before the caret goes, e.g. "abc" with caret 2 becomes "ac" with
		// caret 1.
		if (pendingChar != noChar) {
			String result = current.substring(0, i) + current.substring(i + 1);
			pendingChar = noChar;
			caretPos = i;
			setText2(result);
			return true;
		}
		if (i > 0) {
			i--;
			String result = current.substring(0, i) + current.substring(i + 1);
			caretPos = i;
			setText2(result);
			refreshPage();
			return true;
		} else {
			return false;
		}
	}

	public final void openNativeEditor() {
		hintVisible = false;
		returnScreen = GameScreen.getCurrent();
		TextInputItem textinputitem = this;
		// A new InputBox is built on each open with the real value. A password constraint is kept,
		// and so is a constraint exactly equal to PHONENUMBER; every other field gets plain
		// constraint 0.
		String s = passwordMode ? textinputitem.secretText
				: textinputitem.text;
		if ((textinputitem.constraints & TextField.PASSWORD) != 0) {
			textinputitem.nativeEditor = new InputBox(
					textinputitem.title, s,
					textinputitem.maxLength, TextField.PASSWORD);
		} else if (textinputitem.constraints == TextField.PHONENUMBER) {
			textinputitem.nativeEditor = new InputBox(
					textinputitem.title, s,
					textinputitem.maxLength, textinputitem.constraints);
		} else {
			textinputitem.nativeEditor = new InputBox(
					textinputitem.title, s,
					textinputitem.maxLength, 0);
		}
		textinputitem.nativeEditor.addMenuCommand(okCommand);
		textinputitem.nativeEditor.addMenuCommand(deleteCommand);
		textinputitem.nativeEditor.addMenuCommand(clearCommand);
		textinputitem.nativeEditor.addMenuCommand(Utils.confirmCommand);
		textinputitem.nativeEditor.setActionListener(textinputitem);
		if ((textinputitem.constraints & 4194304) == 4194304) {
			textinputitem.nativeEditor
					.setInitialInputMode("MIDP_UPPERCASE_LATIN");
		}
		GameScreen.lastKey = 0;
		// Paste is offered only while the clipboard holds something.
		if (ClipboardScreen.getInstance().size() != 0) {
			nativeEditor.addMenuCommand(pasteCommand);
		} else {
			nativeEditor.removeMenuCommand(pasteCommand);
		}
		// The value before editing is kept so the confirm command can restore it and textChanged
		// can be computed.
		if (passwordMode) {
			savedText = secretText;
		} else {
			savedText = text;
		}
		if (Utils.savedScreen == null && owner == null) {
			owner = getOwner();
		}
		Utils.screenManager.setCurrent(nativeEditor);
	}

	public final void onAction(Command2 command, Viewable screen) {
		// Commands from the symbol dialog: any command but confirm inserts the selected symbol at
		// the caret; confirm only stores the value. Both return to the saved screen.
		if (screen instanceof Dialog) {
			if (command != Utils.confirmCommand) {
				int i = symbolMenu.getSelectedIndex();
				insertText(symbols[i], caretPos);
				Utils.savedScreen = owner;
				updateDeleteState(text);
			} else {
				setAttribute(valueKey, getText2());
				Utils.savedScreen = owner;
			}
			refreshPage();
			if (owner == Utils.browserPage) {
				Utils.browserPage.needsRepaint = true;
			}
			Utils.screenManager.setCurrent(returnScreen);
			return;
		}
		// The confirm command restores the value from before editing and leaves the editor.
		if (command == Utils.confirmCommand) {
			nativeEditor.setString(savedText);
			setText2(nativeEditor.getString());
			setCaretPos(getTextLength());
			Utils.screenManager.setCurrent(returnScreen);
		} else if (command == clearCommand) {
			setText2("");
			refreshPage();
		} else if (command == deleteCommand) {
			// Delete removes the character before the editor's caret and returns without updating
			// textChanged; with an empty editor it falls through.
			if (nativeEditor.getString() != null
					&& nativeEditor.getString().length() > 0) {
				if (nativeEditor.getCaretPosition() > 0) {
					nativeEditor.delete(nativeEditor.getCaretPosition() - 1, 1);
				}
				return;
			}
		} else if (command == pasteCommand) {
			// The editor's string is copied into the field and masked by hand, the same way
			// setText2 masks a password. When ClipboardScreen.acceptEditor returns false, the
			// editor is closed.
			setText(nativeEditor.getString());
			if (passwordMode) {
				secretText = text;
				if (text != null) {
					int length = text.length();
					StringBuffer stringbuffer = new StringBuffer(length);
					for (int j = 0; j < length; j++) {
						stringbuffer.append('*');
					}
					text = stringbuffer.toString();
				}
			}
			setCaretPos(nativeEditor.getCaretPosition());
			if (!ClipboardScreen.getInstance().acceptEditor(this)) {
				Utils.screenManager.setCurrent(returnScreen);
			}
		} else if (command == okCommand) {
			// OK takes the editor's string, puts the caret at its end and stores the value.
			setText2(nativeEditor.getString());
			setCaretPos(getTextLength());
			setAttribute(valueKey, getText2());
			// set before the screen returns: the screen shown again reads it (InputRowSink)
			textChanged = !nativeEditor.getString().equals(savedText);
			Utils.screenManager.setCurrent(returnScreen);
		}
		// Reached by every path except a delete that returns early; after confirm the string
		// equals savedText, so textChanged becomes false.
		if (!nativeEditor.getString().equals(savedText)) {
			textChanged = true;
			refreshPage();
		} else {
			textChanged = false;
		}
		if (owner == Utils.browserPage) {
			Utils.browserPage.needsRepaint = true;
		}
	}

	public final void setListener(ActionListener actionListener) {
		// This listener takes priority over actionListener and the owner's listener for commands
		// the field does not handle itself.
		listener = actionListener;
	}

	/**
	 * A screen listener for the field's commands, used when no item listener is set.
	 */
	public ActionListener2 actionListener;

	public final void setCommandHandler(ActionListener2 handler) {
		actionListener = handler;
	}

	public final void onAction(Command2 command2, Component component) {
		// The symbol command commits any pending character and shows the shared dialog, which is
		// built once and then pointed at this field on each use.
		if (command2 == symbolCommand) {
			TextInputItem textinputitem = this;
			returnScreen = GameScreen.getCurrent();
			if (textinputitem.pendingChar != textinputitem.noChar) {
				textinputitem.commitPendingChar();
			}
			if (symbolMenu == null) {
				symbolMenu = new Dialog(symbolCommand.getLabel(), 3,
						Utils.labels[0]);
				for (int i = 0; i < symbols.length; i++) {
					symbolMenu.append(symbols[i], null, Utils.labels[1]);
				}
				symbolMenu.addCommand(Utils.confirmCommand);
			}
			symbolMenu.setActionListener(textinputitem);
			if (textinputitem.owner == Utils.browserPage) {
				Utils.browserPage.needsRepaint = false;
			}
			Utils.screenManager.setCurrent(symbolMenu);
			return;
		}
		if (command2 == deleteCommand) {
			if (text != null && text.length() > 0) {
				handleClearKey();
				return;
			}
		} else if (command2 == clearCommand) {
			setText2("");
			refreshPage();
		} else if (command2 == pasteCommand) {
			ClipboardScreen.getInstance().acceptEditor(this);
		} else if (listener != null) {
			listener.onAction(command2, component);
		} else if (actionListener != null) {
			actionListener.onAction(command2, getOwner());
		} else {
			Display2 display2;
			ActionListener2 commandListener2;
			if ((display2 = getOwner()) != null
					&& (commandListener2 = display2.getListener()) != null) {
				commandListener2.onAction(command2, display2);
			}
		}
		if (command2 == switchKeyboardCommand) {
			keyboardSwitched = !keyboardSwitched;
		}
	}

	protected void readStateAttributes(Attributes attributes) {
		super.readStateAttributes(attributes);
		// A pending character is committed before the state is read so the stored value includes
		// it.
		if (noChar != pendingChar) {
			commitPendingChar();
			refreshPage();
		}
		setAttribute(valueKey, getText2());
	}

	public Attributes onSelect(Attributes attributes, int i) {
		// On selection the caret goes to the end of the value and the delete, clear and paste
		// commands are updated for it.
		updateModeIndicator();
		setCaretPos(getText2().length());
		Attributes result = super.onSelect(attributes, i);
		updateDeleteState(text);
		updatePasteState();
		return result;
	}

	public final void setSystemMode() {
		// Switches to system mode, which sends later typing keys to the native editor, and commits
		// any pending character first.
		inputMode = 3;
		if (focused) {
			updateModeIndicator();
		}
		if (pendingChar != noChar) {
			commitPendingChar();
		}
		capitalizeNext = false;
	}

	public final int getInputMode() {
		return inputMode;
	}

	public final void setModeIndicatorVisible(boolean visible) {
		modeIndicatorVisible = visible;
	}

	protected final void onSuspend() {
		updateDeleteState(text);
		super.onSuspend();
	}

	protected final void onResume() {
		if (pendingChar != noChar) {
			commitPendingChar();
		}
		super.onResume();
	}

	public final void setItemText(String textItemText) {
		textItem.setText(textItemText);
	}

	public final void applyItemStyle(Attributes textItemReadAttribute) {
		textItem.readAttributes(textItemReadAttribute);
	}

	public final int getLabelWidth() {
		// Returns the mode label's height, or 0 when there is no label or its height is not
		// positive.
		if (modeLabel != null) {
			if (modeLabel.height > 0) {
				return modeLabel.height;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	public final void disableClearKey() {
		// After this, presses with action 8 are no longer handled by this field.
		clearAllowed = false;
	}
}
