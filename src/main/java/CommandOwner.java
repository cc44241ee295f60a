/**
 * Marks a screen that owns soft-key commands (Display2). No member is called through this type.
 */
public interface CommandOwner {
}
