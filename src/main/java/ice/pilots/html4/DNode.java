package ice.pilots.html4;

/** A node of the document tree. */
class DNode
{
}
