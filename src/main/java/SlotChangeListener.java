/**
 * Declares one callback receiving a slot component and a byte operation code.
 */
public abstract interface SlotChangeListener {
   void onItemChanged(Component slot, byte operation);
}
