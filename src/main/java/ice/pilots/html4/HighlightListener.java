/*
 * highlightArea takes a start and end offset; clearHighlights takes nothing.
 */
package ice.pilots.html4;

interface HighlightListener
{
	void highlightArea(int startOffset, int endOffset);

	void clearHighlights();
}
