package cmstub;

/**
 * A reference to a stream stored by ticket (POST /xmlapi/stream), as a value travels on the wire:
 * an empty element with the attribute ticket.
 */
public class Ticket {

	private final String _id;

	/**
	 * Creates a reference.
	 *
	 * @param id the ticket id
	 */
	public Ticket(String id) {
		_id = id;
	}

	/**
	 * @return the ticket id
	 */
	public String getId() {
		return _id;
	}

	/**
	 * @return the ticket id
	 */
	public String toString() {
		return _id;
	}
}
