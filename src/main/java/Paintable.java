/**
 * Marks a screen that paints itself through the component toolkit (Display2). It declares no
 * methods: painting goes through paintScreen of the implementing class.
 */
public interface Paintable {
}
