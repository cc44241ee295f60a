/**
 * Shows the manager's current menu as a check list, ticking only the item at the manager's
 * selected index. The dialog is its own command listener: confirm copies the tick states back
 * through setSelection, and every command then pops the dialog via FormNavigator, so cancel just
 * discards the edits.
 */
public class ChoiceDialog extends MainMenu
    implements ActionListener2
{

    public ChoiceDialog(final SettingsScreen manager)
    {
        super(null, Utils.labels[185], (byte)0);
        this.manager = manager;
        confirmButton3 = new Command2("\u786E\u8BA4", 4, 8);
        cancelButton = new Command2("\u53D6\u6D88", 2, 8);
        add(new TextBlock(null, manager.currentMenu.getTitle(), 0, Utils.labels[214]));
        choiceList = new CheckList(1);
        for(int i = 0; i < manager.currentMenu.size(); i++)
        {
            CheckItem checkItem = new CheckItem(manager.currentMenu.itemAt(i).getText());
            choiceList.addItem(checkItem, Utils.labels[143]);
            choiceList.setSelected(i, i == manager.selectedIndex);
        }

        add(choiceList);
        focus(choiceList); // the keys go to the choices at once
        addCommand(confirmButton3);
        addCommand(cancelButton);
        setCommandListener(this);
    }

    public final void onAction(Command2 command2, Viewable viewable)
    {
        if(command2 == confirmButton3)
        {
            // One flag per list item; items were added in menu order, so flag i maps back to menu
            // item i.
            boolean aflag[] = new boolean[choiceList.size()];
            choiceList.getStates(aflag);
            manager.currentMenu.setSelection(aflag);
        }
        FormNavigator.pop();
    }

    public final boolean handleKeyInMain(int i, int j)
    {
        // Key codes 1 and 6 tick the current item on their release, once the press has moved it.
        if(j == 1 || j == 6)
            choiceList.setSelected(choiceList.selectedIndex, true);
        // Ticking first and then delegating keeps the base class's own handling for every key.
        return super.handleKeyInMain(i, j);
    }

    private final SettingsScreen manager;
    public CheckList choiceList;
    private Command2 confirmButton3;
    private Command2 cancelButton;
}
