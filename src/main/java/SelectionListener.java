/**
 * Told when a component of a screen becomes the selected one.
 */
public interface SelectionListener {
   void onSelected(Component component);
}
