package kmi.smarts.module;

/**
 * Velocity Infinite Impulse Response Filter.<br>
 * The filtering itself is inherited from DIYIIRFilter.
 *
 * @see kmi.smarts.module.DIYIIRFilter
 */
public class VelocityIIRFilter extends DIYIIRFilter {
    /**
     * Only the category is overridden here; the filtering is DIYIIRFilter's.
     */
    public String getCategory() {
        return("Filter");
    }

}
