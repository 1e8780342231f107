public final class Platform {
	// device switch for the extra in-game menu item 37 (command 128): the code gives it no job of its own, so it is off
	public static boolean hasExtraItem() {
		// Returns a constant; no device property or setting is read.
		return false;
	}
}
