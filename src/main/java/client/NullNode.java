/*
 * Placeholder node: its id and type are the fixed string "NULL", findById always returns null, and
 * cleanChildren does nothing.
 */
package client;

public class NullNode extends ClientNode {

	private static final long serialVersionUID = 1L;

	public NullNode() {
		this.resType = "NULL";
	}

	@Override
	public void cleanChildren() {
	}

	@Override
	public ClientNode findById(String idString){
		return null;
	}

	@Override
	public String id() {
		return "NULL";
	}

}
