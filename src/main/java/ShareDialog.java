/**
 * Shows a dialog with three list rows acting on the clipboard's current text, with ok and cancel
 * commands, and serves as its own action listener. On any command it pops the current form. For ok
 * it acts on the selected row: row 0 posts the text, row 1 passes it to ShareDialog2 and starts an
 * InitThread, and row 2 opens a prefilled UrlInputPage.
 */
public final class ShareDialog
    extends Dialog
    implements ActionListener2
{

    private Command2 cancelButton;

    /**
     * Passes only an empty title and type 3; no rows, commands or listener are added here.
     */
    public ShareDialog()
    {
        super( "", 3 );
    }

    public ShareDialog( Attributes attributes )
    {
        super( "\u590d\u5236\u5df2\u6210\u529f, \u9009\u62e9\u5feb\u6377\u83dc\u5355:", 3, attributes );
        cancelButton = new Command2( "\u53d6\u6d88", 3, 8 );
        addCommand( okCommand );
        addCommand( cancelButton );
        setActionListener( this );
        append( "\u5fae\u535a\u5206\u4eab", Utils.loadImage( "cu" ), Utils.constants[192] );
        append( "\u77ed\u4fe1\u5206\u4eab", Utils.loadImage( "ca" ), Utils.constants[192] );
        append( "\u641c\u7d22", Utils.loadImage( "cp" ), Utils.constants[192] );
        // Marks the list as having a selectable row, which getSelectedIndex reads in onAction.
        list.hasSelectable = true;
    }

    public final void onAction( Command2 command, Viewable viewable )
    {
        Navigator navigator;
        // The form is popped before the command is checked, so cancel only closes the dialog.
        FormNavigator.pop();
        if ( command == okCommand )
        {
            String s;
            // Null or empty clipboard text ends the action with nothing posted or opened.
            if ( ( s = ClipboardScreen.getInstance().currentText() ) == null || s.length() == 0 )
            {
                return;
            }
            switch ( getSelectedIndex() )
            {
                default:
                    break;

                case 0:
                    // Posts at most the first 140 characters.
                    if ( s.length() > 140 )
                    {
                        s = s.substring( 0, 140 );
                    }
                    Utils.app.post( s );
                    break;

                case 1:
                    navigator = FormNavigator.getCurrent();
                    ShareDialog2.getInstance().setShareData( navigator, s, "", 3 );
                    (new InitThread()).start();
                    break;

                case 2:
                    // Text longer than 100 characters is cut to its first 98 before it prefills
                    // the input page.
                    if ( s.length() > 100 )
                    {
                        s = s.substring( 0, 98 );
                    }
                    Attributes attributes = Utils.constants[186];
                    UrlInputPage page;
                    ( page = new UrlInputPage( true, attributes ) ).inputForm.setText( s );
                    page.setSource( Utils.app.canvas.getCaretPos() );
                    FormNavigator.setCurrent( page );
                    break;
            }
        }
    }


}
