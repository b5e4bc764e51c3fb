package ice.pilots.html4;

/** An element of the document tree, which a box is made for. */
class DElement extends DNode
{
	private int nameId;

	DElement(int nameId) {
		this.nameId = nameId;
	}

	int getNameId() {
		return nameId;
	}
}
