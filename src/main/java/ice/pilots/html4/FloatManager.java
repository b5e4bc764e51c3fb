/*
 * An empty class; CSSLayout.refresh passes null where box layout takes one.
 */
package ice.pilots.html4;

class FloatManager
{
}
