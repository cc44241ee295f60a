/**
 * Component whose reset does only what the base component does.
 */
public final class ResetComponent extends ProxyCipher {
	/**
	 * Adds nothing to the base reset; this class keeps no state of its own.
	 */
	public final void reset() {
		super.reset();
	}

	public ResetComponent() {
	}
}
